/*
 * Gives typed access to the two children of the item_message_uploading layout, a linear progress
 * indicator and a text label under a FrameLayout root. inflate builds the tree from the layout and
 * passes its root to bind, which looks up both children by id. The binding is built only if both
 * are found; otherwise binding fails with a NullPointerException naming the first absent child.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ItemMessageUploadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressUpload;

  @NonNull
  public final TextView textUploadLabel;

  /**
   * Private so the only way in is bind, after both lookups have succeeded.
   */
  private ItemMessageUploadingBinding(@NonNull FrameLayout rootView,
      @NonNull LinearProgressIndicator progressUpload, @NonNull TextView textUploadLabel) {
    this.rootView = rootView;
    this.progressUpload = progressUpload;
    this.textUploadLabel = textUploadLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageUploadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageUploadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so the value returned here is always the inflated root
    // and not the parent.
    View root = inflater.inflate(R.layout.item_message_uploading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * progressUpload is checked before textUploadLabel, so when both are absent the message names
   * progressUpload.
   */
  @NonNull
  public static ItemMessageUploadingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names the view in the exception.
    int id;
    missingId: {
      id = R.id.progressUpload;
      LinearProgressIndicator progressUpload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpload == null) {
        break missingId;
      }

      id = R.id.textUploadLabel;
      TextView textUploadLabel = ViewBindings.findChildViewById(rootView, id);
      if (textUploadLabel == null) {
        break missingId;
      }

      // A root of any type other than FrameLayout fails this cast with a ClassCastException.
      return new ItemMessageUploadingBinding((FrameLayout) rootView, progressUpload,
          textUploadLabel);
    }
    // id holds whichever lookup broke out, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
