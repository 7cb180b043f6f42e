/*
 * Binds the processing_overlay layout, giving typed access to an animation view and a text view
 * beneath a LinearLayout root. inflate passes the inflated root to bind, which looks up the two
 * children and uses the root itself as processingContainer. As a result, getRoot and that field
 * return the same object.
 */
package com.telmelio.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.telmelio.ai.R;

public final class ProcessingOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LottieAnimationView processingAnimation;

  /**
   * Holds the root view itself rather than a child, so it is the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout processingContainer;

  @NonNull
  public final TextView workingText;

  private ProcessingOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull LottieAnimationView processingAnimation,
      @NonNull LinearLayout processingContainer, @NonNull TextView workingText) {
    this.rootView = rootView;
    this.processingAnimation = processingAnimation;
    this.processingContainer = processingContainer;
    this.workingText = workingText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProcessingOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProcessingOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same order as the keyboard binding: a true attachToParent needs a non-null parent, and the
    // root is attached before bind checks its children.
    View root = inflater.inflate(R.layout.processing_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProcessingOverlayBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is then reported in the exception.
    int id;
    missingId: {
      id = R.id.processing_animation;
      LottieAnimationView processingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (processingAnimation == null) {
        break missingId;
      }

      // No lookup here, because the root serves as the container; this cast throws
      // ClassCastException if the layout root is not a LinearLayout, and only after
      // processing_animation was found.
      LinearLayout processingContainer = (LinearLayout) rootView;

      id = R.id.working_text;
      TextView workingText = ViewBindings.findChildViewById(rootView, id);
      if (workingText == null) {
        break missingId;
      }

      return new ProcessingOverlayBinding((LinearLayout) rootView, processingAnimation,
          processingContainer, workingText);
    }
    // A break from either lookup lands here with id set to that lookup's id, for example
    // R.id.working_text when only the text view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
