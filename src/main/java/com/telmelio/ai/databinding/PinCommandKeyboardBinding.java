/*
 * Binds pin_command_keyboard: inflate builds the layout from its resource, and bind looks up
 * fifteen descendants by id. The private constructor stores them with the LinearLayout root in
 * public final fields. They comprise three LottieAnimationViews, four TextViews, three
 * LinearLayouts, three FrameLayouts, one ImageView and one ScrollView. Lookups follow alphabetical
 * id order, and the first missing id aborts binding with a NullPointerException.
 */
package com.telmelio.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.telmelio.ai.R;

public final class PinCommandKeyboardBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as LinearLayout, narrowing the interface's View return.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final FrameLayout btnCancel;

  @NonNull
  public final FrameLayout btnConfirm;

  @NonNull
  public final LottieAnimationView buttonsCenterAnimation;

  @NonNull
  public final ImageView cartoonLogo;

  @NonNull
  public final FrameLayout centerContentArea;

  @NonNull
  public final TextView historicalTranscriptionText;

  @NonNull
  public final LottieAnimationView listeningAnimation;

  @NonNull
  public final LinearLayout messageCard;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final LottieAnimationView transcriptionAnimation;

  @NonNull
  public final LinearLayout transcriptionContainer;

  @NonNull
  public final ScrollView transcriptionScroll;

  @NonNull
  public final TextView transcriptionText;

  /**
   * Four TextView, three LottieAnimationView, three LinearLayout and three FrameLayout parameters
   * repeat types, so swapped arguments in bind's call still compile; that call must follow this
   * exact order.
   */
  private PinCommandKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionButtons, @NonNull FrameLayout btnCancel,
      @NonNull FrameLayout btnConfirm, @NonNull LottieAnimationView buttonsCenterAnimation,
      @NonNull ImageView cartoonLogo, @NonNull FrameLayout centerContentArea,
      @NonNull TextView historicalTranscriptionText, @NonNull LottieAnimationView listeningAnimation,
      @NonNull LinearLayout messageCard, @NonNull TextView messageText, @NonNull TextView statusText,
      @NonNull LottieAnimationView transcriptionAnimation,
      @NonNull LinearLayout transcriptionContainer, @NonNull ScrollView transcriptionScroll,
      @NonNull TextView transcriptionText) {
    this.rootView = rootView;
    this.actionButtons = actionButtons;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.buttonsCenterAnimation = buttonsCenterAnimation;
    this.cartoonLogo = cartoonLogo;
    this.centerContentArea = centerContentArea;
    this.historicalTranscriptionText = historicalTranscriptionText;
    this.listeningAnimation = listeningAnimation;
    this.messageCard = messageCard;
    this.messageText = messageText;
    this.statusText = statusText;
    this.transcriptionAnimation = transcriptionAnimation;
    this.transcriptionContainer = transcriptionContainer;
    this.transcriptionScroll = transcriptionScroll;
    this.transcriptionText = transcriptionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Null parent and attach false, so the returned binding's root is not in any view tree yet.
   */
  @NonNull
  public static PinCommandKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinCommandKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself, which bind must receive;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.pin_command_keyboard, parent, false);
    // Requires a non-null parent when true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinCommandKeyboardBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // The first absent id breaks out, so a layout lacking both cartoon_logo and status_text
      // reports cartoon_logo, the fifth lookup, before status_text is ever checked.
      id = R.id.action_buttons;
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      FrameLayout btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      FrameLayout btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.buttons_center_animation;
      // Unchecked generic cast on assignment; a view with this id that is not a
      // LottieAnimationView throws ClassCastException here.
      LottieAnimationView buttonsCenterAnimation = ViewBindings.findChildViewById(rootView, id);
      if (buttonsCenterAnimation == null) {
        break missingId;
      }

      id = R.id.cartoon_logo;
      ImageView cartoonLogo = ViewBindings.findChildViewById(rootView, id);
      if (cartoonLogo == null) {
        break missingId;
      }

      id = R.id.center_content_area;
      FrameLayout centerContentArea = ViewBindings.findChildViewById(rootView, id);
      if (centerContentArea == null) {
        break missingId;
      }

      id = R.id.historical_transcription_text;
      TextView historicalTranscriptionText = ViewBindings.findChildViewById(rootView, id);
      if (historicalTranscriptionText == null) {
        break missingId;
      }

      id = R.id.listening_animation;
      LottieAnimationView listeningAnimation = ViewBindings.findChildViewById(rootView, id);
      if (listeningAnimation == null) {
        break missingId;
      }

      id = R.id.message_card;
      LinearLayout messageCard = ViewBindings.findChildViewById(rootView, id);
      if (messageCard == null) {
        break missingId;
      }

      // Same R.id.message_text that ChatItemBinding binds; the search is limited to this
      // rootView's descendants, so the two layouts do not interfere.
      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.transcription_animation;
      LottieAnimationView transcriptionAnimation = ViewBindings.findChildViewById(rootView, id);
      if (transcriptionAnimation == null) {
        break missingId;
      }

      id = R.id.transcription_container;
      LinearLayout transcriptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (transcriptionContainer == null) {
        break missingId;
      }

      id = R.id.transcription_scroll;
      // Lookups reach views at any depth below rootView, so it makes no difference whether
      // transcription_text sits inside this ScrollView or beside it.
      ScrollView transcriptionScroll = ViewBindings.findChildViewById(rootView, id);
      if (transcriptionScroll == null) {
        break missingId;
      }

      id = R.id.transcription_text;
      TextView transcriptionText = ViewBindings.findChildViewById(rootView, id);
      if (transcriptionText == null) {
        break missingId;
      }

      // Reached only once all fifteen views are non-null; the root must be a LinearLayout for the
      // cast.
      return new PinCommandKeyboardBinding((LinearLayout) rootView, actionButtons, btnCancel,
          btnConfirm, buttonsCenterAnimation, cartoonLogo, centerContentArea,
          historicalTranscriptionText, listeningAnimation, messageCard, messageText, statusText,
          transcriptionAnimation, transcriptionContainer, transcriptionScroll, transcriptionText);
    }
    // id still holds the failing lookup's id; getResourceName turns it into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, the same exception type each binding class here uses for a
    // missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
