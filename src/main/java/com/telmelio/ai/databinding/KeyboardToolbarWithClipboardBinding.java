/*
 * Binds keyboard_toolbar_with_clipboard: inflate builds the layout, and bind looks up nine
 * descendants by id. bind hands them with the LinearLayout root to the private constructor, which
 * stores each in a public final field. Besides five ImageButtons and one TextView, the bound views
 * include two LinearLayout containers and a FrameLayout. Lookups run in alphabetical order of id,
 * and the first absent one ends binding with a NullPointerException naming it.
 */
package com.telmelio.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmelio.ai.R;

public final class KeyboardToolbarWithClipboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnAiCommand;

  @NonNull
  public final ImageButton btnRealtimeVioce;

  @NonNull
  public final ImageButton btnVoiceMode;

  @NonNull
  public final FrameLayout clipboardHeaderContainer;

  @NonNull
  public final LinearLayout originalToolbar;

  @NonNull
  public final ImageButton toolbarBtnClipboardClose;

  @NonNull
  public final ImageButton toolbarBtnClipboardCopy;

  @NonNull
  public final LinearLayout toolbarClipboardPreviewContainer;

  @NonNull
  public final TextView toolbarClipboardPreviewText;

  /**
   * Five ImageButton and two LinearLayout parameters share types, so arguments swapped between
   * them in bind's call would still compile; that call must keep this exact parameter order.
   */
  private KeyboardToolbarWithClipboardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnAiCommand, @NonNull ImageButton btnRealtimeVioce,
      @NonNull ImageButton btnVoiceMode, @NonNull FrameLayout clipboardHeaderContainer,
      @NonNull LinearLayout originalToolbar, @NonNull ImageButton toolbarBtnClipboardClose,
      @NonNull ImageButton toolbarBtnClipboardCopy,
      @NonNull LinearLayout toolbarClipboardPreviewContainer,
      @NonNull TextView toolbarClipboardPreviewText) {
    this.rootView = rootView;
    this.btnAiCommand = btnAiCommand;
    this.btnRealtimeVioce = btnRealtimeVioce;
    this.btnVoiceMode = btnVoiceMode;
    this.clipboardHeaderContainer = clipboardHeaderContainer;
    this.originalToolbar = originalToolbar;
    this.toolbarBtnClipboardClose = toolbarBtnClipboardClose;
    this.toolbarBtnClipboardCopy = toolbarBtnClipboardCopy;
    this.toolbarClipboardPreviewContainer = toolbarClipboardPreviewContainer;
    this.toolbarClipboardPreviewText = toolbarClipboardPreviewText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attach false, so the root returned by getRoot starts
   * detached.
   */
  @NonNull
  public static KeyboardToolbarWithClipboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KeyboardToolbarWithClipboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the inflater returns the layout root, which bind needs; addView then
    // attaches it when asked.
    View root = inflater.inflate(R.layout.keyboard_toolbar_with_clipboard, parent, false);
    // parent may be null only when attachToParent is false; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KeyboardToolbarWithClipboardBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // With btn_voice_mode and toolbar_btn_clipboard_copy both absent, the third lookup breaks
      // first and btn_voice_mode is the id reported.
      id = R.id.btn_ai_command;
      ImageButton btnAiCommand = ViewBindings.findChildViewById(rootView, id);
      if (btnAiCommand == null) {
        break missingId;
      }

      id = R.id.btn_realtime_vioce;
      ImageButton btnRealtimeVioce = ViewBindings.findChildViewById(rootView, id);
      if (btnRealtimeVioce == null) {
        break missingId;
      }

      id = R.id.btn_voice_mode;
      ImageButton btnVoiceMode = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceMode == null) {
        break missingId;
      }

      id = R.id.clipboard_header_container;
      FrameLayout clipboardHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (clipboardHeaderContainer == null) {
        break missingId;
      }

      id = R.id.original_toolbar;
      // A nested LinearLayout is still found, since the search covers all descendants of rootView,
      // not only its direct children.
      LinearLayout originalToolbar = ViewBindings.findChildViewById(rootView, id);
      if (originalToolbar == null) {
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
      // Assigned through an unchecked generic cast; a view of another class under this id throws
      // ClassCastException here.
      LinearLayout toolbarClipboardPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarClipboardPreviewContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_clipboard_preview_text;
      TextView toolbarClipboardPreviewText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarClipboardPreviewText == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the root must be a LinearLayout for this
      // cast.
      return new KeyboardToolbarWithClipboardBinding((LinearLayout) rootView, btnAiCommand,
          btnRealtimeVioce, btnVoiceMode, clipboardHeaderContainer, originalToolbar,
          toolbarBtnClipboardClose, toolbarBtnClipboardCopy, toolbarClipboardPreviewContainer,
          toolbarClipboardPreviewText);
    }
    // id holds the lookup that broke out, and getResourceName turns it into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
