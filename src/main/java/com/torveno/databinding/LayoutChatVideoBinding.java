/*
 * Binds the layout_chat_video layout, whose FrameLayout root holds a play icon, a
 * ShapeableImageView thumbnail and a duration text. inflate builds the tree and passes the root to
 * bind. bind looks up those three children by id and also exposes the root as layoutChatVideo, so
 * that field and getRoot return the same object. If a child is absent, binding stops with a
 * NullPointerException naming it.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class LayoutChatVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView iconVideoPlay;

  @NonNull
  public final ShapeableImageView imageChatVideoThumb;

  /**
   * Same object as rootView, published under its layout name.
   */
  @NonNull
  public final FrameLayout layoutChatVideo;

  @NonNull
  public final TextView textVideoDuration;

  /**
   * Private so the only caller is bind, which passes rootView both as the root and as
   * layoutChatVideo.
   */
  private LayoutChatVideoBinding(@NonNull FrameLayout rootView, @NonNull ImageView iconVideoPlay,
      @NonNull ShapeableImageView imageChatVideoThumb, @NonNull FrameLayout layoutChatVideo,
      @NonNull TextView textVideoDuration) {
    this.rootView = rootView;
    this.iconVideoPlay = iconVideoPlay;
    this.imageChatVideoThumb = imageChatVideoThumb;
    this.layoutChatVideo = layoutChatVideo;
    this.textVideoDuration = textVideoDuration;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutChatVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutChatVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so bind always receives the inflated root and not the
    // parent.
    View root = inflater.inflate(R.layout.layout_chat_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run iconVideoPlay, imageChatVideoThumb, then textVideoDuration; for a tree lacking
   * only the thumbnail, iconVideoPlay succeeds and the exception names imageChatVideoThumb.
   */
  @NonNull
  public static LayoutChatVideoBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names the view in the exception.
    int id;
    missingId: {
      id = R.id.iconVideoPlay;
      ImageView iconVideoPlay = ViewBindings.findChildViewById(rootView, id);
      if (iconVideoPlay == null) {
        break missingId;
      }

      id = R.id.imageChatVideoThumb;
      ShapeableImageView imageChatVideoThumb = ViewBindings.findChildViewById(rootView, id);
      if (imageChatVideoThumb == null) {
        break missingId;
      }

      // Needs no lookup because this is the root itself; id keeps its last value, which is
      // overwritten before the next check.
      FrameLayout layoutChatVideo = (FrameLayout) rootView;

      id = R.id.textVideoDuration;
      TextView textVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (textVideoDuration == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with a ClassCastException rather than the
      // missing-view error.
      return new LayoutChatVideoBinding((FrameLayout) rootView, iconVideoPlay, imageChatVideoThumb,
          layoutChatVideo, textVideoDuration);
    }
    // Reached only through a break, so id names the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
