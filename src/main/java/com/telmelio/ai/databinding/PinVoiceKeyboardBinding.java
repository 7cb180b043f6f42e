/*
 * Holds typed references to the views of the pin_voice_keyboard layout, so callers reach them
 * through fields instead of repeated id lookups. Both inflate methods inflate
 * R.layout.pin_voice_keyboard and pass the root to bind. bind looks up each required child id in a
 * fixed order and then either builds the instance through the private constructor or throws,
 * naming the first absent id. Once built, every field is final and non-null, and getRoot returns
 * the LinearLayout that bind received.
 */
package com.telmelio.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmelio.ai.R;

/**
 * Instances cannot change after construction; the fields point at the live views of the inflated
 * hierarchy, so a change made through a field shows up in that hierarchy.
 */
public final class PinVoiceKeyboardBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which the ViewBinding interface requires; its
   * LinearLayout type comes from the cast at the end of bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView aiCommandText;

  @NonNull
  public final FrameLayout bottomActionArea;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnDeleteTop;

  /**
   * Declared as Button, as are btnEnterTop and btnSpace, while the other buttons are ImageButton;
   * the view under each id must match its declared class, or bind fails with ClassCastException at
   * that lookup instead of the missing-view exception.
   */
  @NonNull
  public final Button btnEnter;

  @NonNull
  public final Button btnEnterTop;

  @NonNull
  public final ImageButton btnKeyboardMode;

  @NonNull
  public final ImageButton btnMicrophone;

  @NonNull
  public final ImageButton btnVallanixSettings;

  @NonNull
  public final ImageButton btnRedo;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final Button btnSpace;

  @NonNull
  public final ImageButton btnSwitchIme;

  @NonNull
  public final ImageButton btnUndo;

  @NonNull
  public final ImageView cartoonLogo;

  @NonNull
  public final FrameLayout clipboardHeaderContainer;

  @NonNull
  public final LinearLayout defaultRecommendationContainer;

  /**
   * Typed as plain View, so any view class in the layout satisfies this id, and callers need a
   * cast to use subclass methods.
   */
  @NonNull
  public final View draggableArea;

  @NonNull
  public final LinearLayout hiddenControls;

  @NonNull
  public final FrameLayout micButtonContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final HorizontalScrollView recommendationRow1;

  @NonNull
  public final LinearLayout recommendationRow1Container;

  @NonNull
  public final HorizontalScrollView recommendationRow2;

  @NonNull
  public final LinearLayout recommendationRow2Container;

  /**
   * The four ripple layers are likewise plain View fields, bound from ripple_layer_1 through
   * ripple_layer_4 in that order.
   */
  @NonNull
  public final View rippleLayer1;

  @NonNull
  public final View rippleLayer2;

  @NonNull
  public final View rippleLayer3;

  @NonNull
  public final View rippleLayer4;

  @NonNull
  public final ImageButton toolbarBtnClipboardClose;

  @NonNull
  public final ImageButton toolbarBtnClipboardCopy;

  @NonNull
  public final LinearLayout toolbarClipboardPreviewContainer;

  @NonNull
  public final TextView toolbarClipboardPreviewText;

  @NonNull
  public final LinearLayout topButtonsContainer;

  @NonNull
  public final LinearLayout topHeaderContainer;

  @NonNull
  public final TextView txtCancelHint;

  @NonNull
  public final TextView txtStatus;

  /**
   * Private, so bind is the only way to obtain an instance; it stores its arguments as given and
   * checks nothing, because bind has already rejected every null.
   */
  private PinVoiceKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull TextView aiCommandText, @NonNull FrameLayout bottomActionArea,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnDeleteTop, @NonNull Button btnEnter,
      @NonNull Button btnEnterTop, @NonNull ImageButton btnKeyboardMode,
      @NonNull ImageButton btnMicrophone, @NonNull ImageButton btnVallanixSettings,
      @NonNull ImageButton btnRedo, @NonNull ImageButton btnSettings, @NonNull Button btnSpace,
      @NonNull ImageButton btnSwitchIme, @NonNull ImageButton btnUndo, @NonNull ImageView cartoonLogo,
      @NonNull FrameLayout clipboardHeaderContainer,
      @NonNull LinearLayout defaultRecommendationContainer, @NonNull View draggableArea,
      @NonNull LinearLayout hiddenControls, @NonNull FrameLayout micButtonContainer,
      @NonNull ProgressBar progressBar, @NonNull HorizontalScrollView recommendationRow1,
      @NonNull LinearLayout recommendationRow1Container,
      @NonNull HorizontalScrollView recommendationRow2,
      @NonNull LinearLayout recommendationRow2Container, @NonNull View rippleLayer1,
      @NonNull View rippleLayer2, @NonNull View rippleLayer3, @NonNull View rippleLayer4,
      @NonNull ImageButton toolbarBtnClipboardClose, @NonNull ImageButton toolbarBtnClipboardCopy,
      @NonNull LinearLayout toolbarClipboardPreviewContainer,
      @NonNull TextView toolbarClipboardPreviewText, @NonNull LinearLayout topButtonsContainer,
      @NonNull LinearLayout topHeaderContainer, @NonNull TextView txtCancelHint,
      @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.aiCommandText = aiCommandText;
    this.bottomActionArea = bottomActionArea;
    this.btnDelete = btnDelete;
    this.btnDeleteTop = btnDeleteTop;
    this.btnEnter = btnEnter;
    this.btnEnterTop = btnEnterTop;
    this.btnKeyboardMode = btnKeyboardMode;
    this.btnMicrophone = btnMicrophone;
    this.btnVallanixSettings = btnVallanixSettings;
    this.btnRedo = btnRedo;
    this.btnSettings = btnSettings;
    this.btnSpace = btnSpace;
    this.btnSwitchIme = btnSwitchIme;
    this.btnUndo = btnUndo;
    this.cartoonLogo = cartoonLogo;
    this.clipboardHeaderContainer = clipboardHeaderContainer;
    this.defaultRecommendationContainer = defaultRecommendationContainer;
    this.draggableArea = draggableArea;
    this.hiddenControls = hiddenControls;
    this.micButtonContainer = micButtonContainer;
    this.progressBar = progressBar;
    this.recommendationRow1 = recommendationRow1;
    this.recommendationRow1Container = recommendationRow1Container;
    this.recommendationRow2 = recommendationRow2;
    this.recommendationRow2Container = recommendationRow2Container;
    this.rippleLayer1 = rippleLayer1;
    this.rippleLayer2 = rippleLayer2;
    this.rippleLayer3 = rippleLayer3;
    this.rippleLayer4 = rippleLayer4;
    this.toolbarBtnClipboardClose = toolbarBtnClipboardClose;
    this.toolbarBtnClipboardCopy = toolbarBtnClipboardCopy;
    this.toolbarClipboardPreviewContainer = toolbarClipboardPreviewContainer;
    this.toolbarClipboardPreviewText = toolbarClipboardPreviewText;
    this.topButtonsContainer = topButtonsContainer;
    this.topHeaderContainer = topHeaderContainer;
    this.txtCancelHint = txtCancelHint;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view passed to bind, the same object on every call; no lookup happens here.
    return rootView;
  }

  @NonNull
  public static PinVoiceKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater builds no LayoutParams for the root, so the root's layout
    // width and height attributes are dropped until the caller supplies params when adding it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinVoiceKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. The parent is passed only so the inflater can build
    // LayoutParams for the root, and attaching is done by hand below, so root stays the inflated
    // view rather than the parent that inflate returns when it attaches.
    View root = inflater.inflate(R.layout.pin_voice_keyboard, parent, false);
    // A true attachToParent requires a non-null parent; with a null parent the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so when a view is missing the exception is thrown with the root
    // already added to the parent.
    return bind(root);
  }

  /**
   * Accepts any root whose descendants carry all the required ids; the ids are searched beneath
   * rootView, and the root itself must be a LinearLayout for the final cast.
   */
  @NonNull
  public static PinVoiceKeyboardBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is then reported in the exception.
    int id;
    // The labeled block lets a failed lookup jump past the constructor straight to the error path.
    // id is set before each lookup, so after a break it holds the id that failed. Example: if
    // ai_command_text and bottom_action_area exist but btn_delete does not, the break leaves id
    // equal to R.id.btn_delete.
    missingId: {
      id = R.id.ai_command_text;
      // findChildViewById returns a generic type, so the cast to the declared variable type
      // happens on assignment; a view of the wrong class under this id throws ClassCastException
      // here.
      TextView aiCommandText = ViewBindings.findChildViewById(rootView, id);
      if (aiCommandText == null) {
        break missingId;
      }

      id = R.id.bottom_action_area;
      FrameLayout bottomActionArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionArea == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_delete_top;
      ImageButton btnDeleteTop = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteTop == null) {
        break missingId;
      }

      id = R.id.btn_enter;
      Button btnEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnEnter == null) {
        break missingId;
      }

      id = R.id.btn_enter_top;
      Button btnEnterTop = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterTop == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_mode;
      ImageButton btnKeyboardMode = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardMode == null) {
        break missingId;
      }

      id = R.id.btn_microphone;
      ImageButton btnMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (btnMicrophone == null) {
        break missingId;
      }

      id = R.id.btn_vallanix_settings;
      ImageButton btnVallanixSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnVallanixSettings == null) {
        break missingId;
      }

      id = R.id.btn_redo;
      ImageButton btnRedo = ViewBindings.findChildViewById(rootView, id);
      if (btnRedo == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_space;
      Button btnSpace = ViewBindings.findChildViewById(rootView, id);
      if (btnSpace == null) {
        break missingId;
      }

      id = R.id.btn_switch_ime;
      ImageButton btnSwitchIme = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchIme == null) {
        break missingId;
      }

      id = R.id.btn_undo;
      ImageButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.cartoon_logo;
      ImageView cartoonLogo = ViewBindings.findChildViewById(rootView, id);
      if (cartoonLogo == null) {
        break missingId;
      }

      id = R.id.clipboard_header_container;
      FrameLayout clipboardHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (clipboardHeaderContainer == null) {
        break missingId;
      }

      id = R.id.default_recommendation_container;
      LinearLayout defaultRecommendationContainer = ViewBindings.findChildViewById(rootView, id);
      if (defaultRecommendationContainer == null) {
        break missingId;
      }

      // Declared as View, so this lookup accepts any view class and fails only on a null result;
      // the same holds for the four ripple layers.
      id = R.id.draggable_area;
      View draggableArea = ViewBindings.findChildViewById(rootView, id);
      if (draggableArea == null) {
        break missingId;
      }

      id = R.id.hidden_controls;
      LinearLayout hiddenControls = ViewBindings.findChildViewById(rootView, id);
      if (hiddenControls == null) {
        break missingId;
      }

      id = R.id.mic_button_container;
      FrameLayout micButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (micButtonContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The scroll view and the container for each recommendation row have separate ids, and both
      // must exist; dropping either from the layout makes bind fail.
      id = R.id.recommendation_row_1;
      HorizontalScrollView recommendationRow1 = ViewBindings.findChildViewById(rootView, id);
      if (recommendationRow1 == null) {
        break missingId;
      }

      id = R.id.recommendation_row_1_container;
      LinearLayout recommendationRow1Container = ViewBindings.findChildViewById(rootView, id);
      if (recommendationRow1Container == null) {
        break missingId;
      }

      id = R.id.recommendation_row_2;
      HorizontalScrollView recommendationRow2 = ViewBindings.findChildViewById(rootView, id);
      if (recommendationRow2 == null) {
        break missingId;
      }

      id = R.id.recommendation_row_2_container;
      LinearLayout recommendationRow2Container = ViewBindings.findChildViewById(rootView, id);
      if (recommendationRow2Container == null) {
        break missingId;
      }

      id = R.id.ripple_layer_1;
      View rippleLayer1 = ViewBindings.findChildViewById(rootView, id);
      if (rippleLayer1 == null) {
        break missingId;
      }

      id = R.id.ripple_layer_2;
      View rippleLayer2 = ViewBindings.findChildViewById(rootView, id);
      if (rippleLayer2 == null) {
        break missingId;
      }

      id = R.id.ripple_layer_3;
      View rippleLayer3 = ViewBindings.findChildViewById(rootView, id);
      if (rippleLayer3 == null) {
        break missingId;
      }

      id = R.id.ripple_layer_4;
      View rippleLayer4 = ViewBindings.findChildViewById(rootView, id);
      if (rippleLayer4 == null) {
        break missingId;
      }

      id = R.id.toolbar_btn_clipboard_close;
      ImageButton toolbarBtnClipboardClose = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBtnClipboardClose == null) {
        break missingId;
      }

      id = R.id.toolbar_btn_clipboard_copy;
      ImageButton toolbarBtnClipboardCopy = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBtnClipboardCopy == null) {
        break missingId;
      }

      id = R.id.toolbar_clipboard_preview_container;
      LinearLayout toolbarClipboardPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarClipboardPreviewContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_clipboard_preview_text;
      TextView toolbarClipboardPreviewText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarClipboardPreviewText == null) {
        break missingId;
      }

      id = R.id.top_buttons_container;
      LinearLayout topButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (topButtonsContainer == null) {
        break missingId;
      }

      id = R.id.top_header_container;
      LinearLayout topHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (topHeaderContainer == null) {
        break missingId;
      }

      id = R.id.txt_cancel_hint;
      TextView txtCancelHint = ViewBindings.findChildViewById(rootView, id);
      if (txtCancelHint == null) {
        break missingId;
      }

      // This is the last check; reaching the constructor means all 37 child lookups succeeded.
      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // The root is not looked up but cast directly, so a root of another type throws
      // ClassCastException, and only after all 37 children were found.
      return new PinVoiceKeyboardBinding((LinearLayout) rootView, aiCommandText, bottomActionArea,
          btnDelete, btnDeleteTop, btnEnter, btnEnterTop, btnKeyboardMode, btnMicrophone,
          btnVallanixSettings, btnRedo, btnSettings, btnSpace, btnSwitchIme, btnUndo, cartoonLogo,
          clipboardHeaderContainer, defaultRecommendationContainer, draggableArea, hiddenControls,
          micButtonContainer, progressBar, recommendationRow1, recommendationRow1Container,
          recommendationRow2, recommendationRow2Container, rippleLayer1, rippleLayer2, rippleLayer3,
          rippleLayer4, toolbarBtnClipboardClose, toolbarBtnClipboardCopy,
          toolbarClipboardPreviewContainer, toolbarClipboardPreviewText, topButtonsContainer,
          topHeaderContainer, txtCancelHint, txtStatus);
    }
    // getResourceName returns the full "package:type/entry" form, e.g. "com.telmelio.ai:id/btn_enter"
    // when btn_enter is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a caller gets either a fully populated binding or an
    // exception; code handling a missing view must catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
