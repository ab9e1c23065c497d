/*
 * Binds the layout_chat_photo layout, which is a single ShapeableImageView. bind has no children
 * to look up, so it exposes the root twice: as the root and as imageChatPhoto.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torveno.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class LayoutChatPhotoBinding implements ViewBinding {
  @NonNull
  private final ShapeableImageView rootView;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final ShapeableImageView imageChatPhoto;

  private LayoutChatPhotoBinding(@NonNull ShapeableImageView rootView,
      @NonNull ShapeableImageView imageChatPhoto) {
    this.rootView = rootView;
    this.imageChatPhoto = imageChatPhoto;
  }

  @Override
  @NonNull
  public ShapeableImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutChatPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutChatPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so the inflated image view itself reaches bind.
    View root = inflater.inflate(R.layout.layout_chat_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutChatPhotoBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass the casts below and produce a binding whose
    // fields are all null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a ShapeableImageView fails here with a ClassCastException.
    ShapeableImageView imageChatPhoto = (ShapeableImageView) rootView;

    return new LayoutChatPhotoBinding((ShapeableImageView) rootView, imageChatPhoto);
  }
}
