/*
 * Binds a small layout of a contact avatar, a name text and a status text under a LinearLayout
 * root. inflate creates the views and hands the root to bind. bind finds the three children by id
 * and builds the binding only when all exist; otherwise it throws with the name of the first
 * missing id.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ChatToolbarContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * ShapeableImageView rather than plain ImageView, so a plain ImageView under this id makes bind
   * throw ClassCastException when the lookup result is assigned.
   */
  @NonNull
  public final ShapeableImageView imageContactAvatar;

  @NonNull
  public final TextView textContactName;

  @NonNull
  public final TextView textContactStatus;

  private ChatToolbarContactBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView imageContactAvatar, @NonNull TextView textContactName,
      @NonNull TextView textContactStatus) {
    this.rootView = rootView;
    this.imageContactAvatar = imageContactAvatar;
    this.textContactName = textContactName;
    this.textContactStatus = textContactStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatToolbarContactBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root has no parent layout params until the caller adds
    // it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatToolbarContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the layout root for bind;
    // attaching is done separately below, and only on request.
    View root = inflater.inflate(R.layout.chat_toolbar_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatToolbarContactBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Order is imageContactAvatar, textContactName, textContactStatus. A layout missing both text
    // views is reported as missing textContactName.
    missingId: {
      id = R.id.imageContactAvatar;
      ShapeableImageView imageContactAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageContactAvatar == null) {
        break missingId;
      }

      id = R.id.textContactName;
      TextView textContactName = ViewBindings.findChildViewById(rootView, id);
      if (textContactName == null) {
        break missingId;
      }

      id = R.id.textContactStatus;
      TextView textContactStatus = ViewBindings.findChildViewById(rootView, id);
      if (textContactStatus == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ChatToolbarContactBinding((LinearLayout) rootView, imageContactAvatar,
          textContactName, textContactStatus);
    }
    // The id saved before the break becomes a resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
