/*
 * Binds the bidding layout: inflate builds it, bind finds five children by id, and the private
 * constructor keeps them with the ConstraintLayout root in final fields. The views are checked in
 * this order: appIconsImage, backgroundVideo, layeredContainer, profileImageView, statusText. The
 * first one that is absent makes bind throw a NullPointerException naming its id. Callers reach
 * the children through the public fields and the root through getRoot.
 */
package com.telmelio.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmelio.ai.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class BiddingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView appIconsImage;

  @NonNull
  public final VideoView backgroundVideo;

  @NonNull
  public final FrameLayout layeredContainer;

  @NonNull
  public final CircleImageView profileImageView;

  @NonNull
  public final TextView statusText;

  /**
   * Called only from bind, once every lookup has succeeded.
   */
  private BiddingBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView appIconsImage,
      @NonNull VideoView backgroundVideo, @NonNull FrameLayout layeredContainer,
      @NonNull CircleImageView profileImageView, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.appIconsImage = appIconsImage;
    this.backgroundVideo = backgroundVideo;
    this.layeredContainer = layeredContainer;
    this.profileImageView = profileImageView;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BiddingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BiddingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached, with parent only supplying layout params; addView below does any
    // attaching, and the layout root is what reaches bind.
    View root = inflater.inflate(R.layout.bidding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BiddingBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.appIconsImage;
      ImageView appIconsImage = ViewBindings.findChildViewById(rootView, id);
      if (appIconsImage == null) {
        break missingId;
      }

      id = R.id.backgroundVideo;
      VideoView backgroundVideo = ViewBindings.findChildViewById(rootView, id);
      if (backgroundVideo == null) {
        break missingId;
      }

      id = R.id.layeredContainer;
      FrameLayout layeredContainer = ViewBindings.findChildViewById(rootView, id);
      if (layeredContainer == null) {
        break missingId;
      }

      // R.id.profileImageView is the same id that ActivityMainBinding binds as a plain ImageView.
      // The search stays inside this rootView, and here the view must be a CircleImageView, or the
      // assignment throws ClassCastException.
      id = R.id.profileImageView;
      CircleImageView profileImageView = ViewBindings.findChildViewById(rootView, id);
      if (profileImageView == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout; a layout with another root type fails here with
      // ClassCastException.
      return new BiddingBinding((ConstraintLayout) rootView, appIconsImage, backgroundVideo,
          layeredContainer, profileImageView, statusText);
    }
    // For example, if only layeredContainer is absent, the first two lookups succeed and id here
    // is R.id.layeredContainer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
