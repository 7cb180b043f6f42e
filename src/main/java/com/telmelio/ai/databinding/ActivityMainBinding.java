/*
 * Wraps the activity_main layout: inflate builds the view tree from that resource and hands the
 * root to bind. bind looks up seven child views by id and passes them, with the root, to the
 * private constructor, which stores them in final fields. Callers use getRoot as the content view
 * and the public fields to reach the children. Lookups run in alphabetical order of id name, and
 * the first id not found stops binding with a NullPointerException.
 */
package com.telmelio.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmelio.ai.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private; getRoot exposes it, narrowing the View return type of the ViewBinding interface to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VideoView centerAnimation;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView menuButton;

  @NonNull
  public final TextView messageText1;

  @NonNull
  public final TextView messageText2;

  @NonNull
  public final ImageView profileImageView;

  @NonNull
  public final AppCompatButton speakButton;

  /**
   * Only bind calls this, and only after each lookup has returned a non-null view; that is what
   * backs the NonNull marks on the fields.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull VideoView centerAnimation, @NonNull LinearLayout header,
      @NonNull ImageView menuButton, @NonNull TextView messageText1,
      @NonNull TextView messageText2, @NonNull ImageView profileImageView,
      @NonNull AppCompatButton speakButton) {
    this.rootView = rootView;
    this.centerAnimation = centerAnimation;
    this.header = header;
    this.menuButton = menuButton;
    this.messageText1 = messageText1;
    this.messageText2 = messageText2;
    this.profileImageView = profileImageView;
    this.speakButton = speakButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and does not attach, so the root of the returned binding starts detached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below; with false the inflater returns the layout root itself
    // rather than the parent, and bind needs the layout root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.centerAnimation;
      // The generic result is cast to VideoView on assignment, so a view with this id but of
      // another class throws ClassCastException here.
      VideoView centerAnimation = ViewBindings.findChildViewById(rootView, id);
      if (centerAnimation == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.messageText1;
      TextView messageText1 = ViewBindings.findChildViewById(rootView, id);
      if (messageText1 == null) {
        break missingId;
      }

      id = R.id.messageText2;
      TextView messageText2 = ViewBindings.findChildViewById(rootView, id);
      if (messageText2 == null) {
        break missingId;
      }

      id = R.id.profileImageView;
      ImageView profileImageView = ViewBindings.findChildViewById(rootView, id);
      if (profileImageView == null) {
        break missingId;
      }

      id = R.id.speakButton;
      AppCompatButton speakButton = ViewBindings.findChildViewById(rootView, id);
      if (speakButton == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view; the cast needs the layout root to be a
      // ConstraintLayout, or it throws ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, centerAnimation, header,
          menuButton, messageText1, messageText2, profileImageView, speakButton);
    }
    // id still holds the first id that failed, so if header and speakButton are both absent,
    // header is the one named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
