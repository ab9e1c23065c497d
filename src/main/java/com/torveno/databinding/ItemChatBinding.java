/*
 * Binds a chat list row, whose MaterialCardView root holds a badge view, an avatar image, a
 * last-message text and a nickname text. inflate creates the row and hands its root to bind. bind
 * finds the four children by id and calls the private constructor only when all exist. Otherwise
 * it throws a NullPointerException naming the first id not found.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemChatBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as plain View, so any view class under this id satisfies the lookup; only its absence
   * fails bind.
   */
  @NonNull
  public final View badgeUnread;

  @NonNull
  public final ShapeableImageView imageAvatar;

  @NonNull
  public final TextView textLastMessage;

  @NonNull
  public final TextView textNickname;

  private ItemChatBinding(@NonNull MaterialCardView rootView, @NonNull View badgeUnread,
      @NonNull ShapeableImageView imageAvatar, @NonNull TextView textLastMessage,
      @NonNull TextView textNickname) {
    this.rootView = rootView;
    this.badgeUnread = badgeUnread;
    this.imageAvatar = imageAvatar;
    this.textLastMessage = textLastMessage;
    this.textNickname = textNickname;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the row's root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so bind gets the row root; with true the inflater would return the parent,
    // and bind would search the parent instead.
    View root = inflater.inflate(R.layout.item_chat, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Checks run badgeUnread, imageAvatar, textLastMessage, textNickname. A row missing
    // imageAvatar and textNickname reports imageAvatar.
    missingId: {
      id = R.id.badgeUnread;
      View badgeUnread = ViewBindings.findChildViewById(rootView, id);
      if (badgeUnread == null) {
        break missingId;
      }

      id = R.id.imageAvatar;
      ShapeableImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
        break missingId;
      }

      id = R.id.textLastMessage;
      TextView textLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (textLastMessage == null) {
        break missingId;
      }

      id = R.id.textNickname;
      TextView textNickname = ViewBindings.findChildViewById(rootView, id);
      if (textNickname == null) {
        break missingId;
      }

      // The row's root must be a MaterialCardView, or the cast throws ClassCastException.
      return new ItemChatBinding((MaterialCardView) rootView, badgeUnread, imageAvatar,
          textLastMessage, textNickname);
    }
    // Builds the error from the id saved just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
