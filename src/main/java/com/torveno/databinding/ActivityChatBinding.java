/*
 * Gives typed access to the views of the activity_chat layout, so callers need no findViewById
 * calls or casts. Either inflate overload builds the layout and passes its root to bind. bind
 * looks up all seventeen child views by id in a fixed order and only then calls the private
 * constructor; it can also be used on a view tree that is already inflated. The fields are final
 * and set once, so they keep pointing at the views found at bind time. If any id is missing, bind
 * throws instead of returning a partial binding.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityChatBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as a LinearLayout so callers
   * need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnAttach;

  @NonNull
  public final ImageButton btnCancelReply;

  @NonNull
  public final ImageButton btnMic;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final EditText editMessage;

  @NonNull
  public final LinearLayout layoutRecording;

  @NonNull
  public final LinearLayout layoutReplyBar;

  @NonNull
  public final LinearLayout layoutTypingIndicator;

  @NonNull
  public final RecyclerView recyclerMessages;

  @NonNull
  public final TextView textPendingBanner;

  @NonNull
  public final TextView textRecordingTime;

  @NonNull
  public final TextView textReplyBarAuthor;

  @NonNull
  public final TextView textReplyBarPreview;

  @NonNull
  public final MaterialToolbar toolbarChat;

  /**
   * The three typing dots are typed as plain View, so any view class in the layout satisfies their
   * lookups in bind.
   */
  @NonNull
  public final View typingDot1;

  @NonNull
  public final View typingDot2;

  @NonNull
  public final View typingDot3;

  /**
   * Arguments come in the same order bind looks the views up, and bind calls this only after every
   * lookup returned a view.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnAttach,
      @NonNull ImageButton btnCancelReply, @NonNull ImageButton btnMic,
      @NonNull ImageButton btnSend, @NonNull EditText editMessage,
      @NonNull LinearLayout layoutRecording, @NonNull LinearLayout layoutReplyBar,
      @NonNull LinearLayout layoutTypingIndicator, @NonNull RecyclerView recyclerMessages,
      @NonNull TextView textPendingBanner, @NonNull TextView textRecordingTime,
      @NonNull TextView textReplyBarAuthor, @NonNull TextView textReplyBarPreview,
      @NonNull MaterialToolbar toolbarChat, @NonNull View typingDot1, @NonNull View typingDot2,
      @NonNull View typingDot3) {
    this.rootView = rootView;
    this.btnAttach = btnAttach;
    this.btnCancelReply = btnCancelReply;
    this.btnMic = btnMic;
    this.btnSend = btnSend;
    this.editMessage = editMessage;
    this.layoutRecording = layoutRecording;
    this.layoutReplyBar = layoutReplyBar;
    this.layoutTypingIndicator = layoutTypingIndicator;
    this.recyclerMessages = recyclerMessages;
    this.textPendingBanner = textPendingBanner;
    this.textRecordingTime = textRecordingTime;
    this.textReplyBarAuthor = textReplyBarAuthor;
    this.textReplyBarPreview = textReplyBarPreview;
    this.toolbarChat = toolbarChat;
    this.typingDot1 = typingDot1;
    this.typingDot2 = typingDot2;
    this.typingDot3 = typingDot3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the returned root is detached, and the caller must place
    // getRoot() in a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so that inflate returns the new layout root rather than parent;
    // parent is still passed so the root gets layout params that suit it.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      // Attaching is done by hand here, so parent must be non-null whenever attachToParent is
      // true, or this throws NullPointerException.
      parent.addView(root);
    }
    // bind runs after any attach, so a missing id throws while the root is already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so a break leaves it naming the view that failed. If btnAttach
    // is found but btnCancelReply is not, id is R.id.btnCancelReply and no later views are
    // searched.
    missingId: {
      id = R.id.btnAttach;
      // The generic result is cast to the local's type on assignment, so a view with this id that
      // is not an ImageButton throws ClassCastException rather than giving null.
      ImageButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnCancelReply;
      ImageButton btnCancelReply = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelReply == null) {
        break missingId;
      }

      id = R.id.btnMic;
      ImageButton btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.editMessage;
      EditText editMessage = ViewBindings.findChildViewById(rootView, id);
      if (editMessage == null) {
        break missingId;
      }

      id = R.id.layoutRecording;
      LinearLayout layoutRecording = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecording == null) {
        break missingId;
      }

      id = R.id.layoutReplyBar;
      LinearLayout layoutReplyBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutReplyBar == null) {
        break missingId;
      }

      id = R.id.layoutTypingIndicator;
      LinearLayout layoutTypingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (layoutTypingIndicator == null) {
        break missingId;
      }

      id = R.id.recyclerMessages;
      RecyclerView recyclerMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMessages == null) {
        break missingId;
      }

      id = R.id.textPendingBanner;
      TextView textPendingBanner = ViewBindings.findChildViewById(rootView, id);
      if (textPendingBanner == null) {
        break missingId;
      }

      id = R.id.textRecordingTime;
      TextView textRecordingTime = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingTime == null) {
        break missingId;
      }

      id = R.id.textReplyBarAuthor;
      TextView textReplyBarAuthor = ViewBindings.findChildViewById(rootView, id);
      if (textReplyBarAuthor == null) {
        break missingId;
      }

      id = R.id.textReplyBarPreview;
      TextView textReplyBarPreview = ViewBindings.findChildViewById(rootView, id);
      if (textReplyBarPreview == null) {
        break missingId;
      }

      id = R.id.toolbarChat;
      MaterialToolbar toolbarChat = ViewBindings.findChildViewById(rootView, id);
      if (toolbarChat == null) {
        break missingId;
      }

      id = R.id.typingDot1;
      View typingDot1 = ViewBindings.findChildViewById(rootView, id);
      if (typingDot1 == null) {
        break missingId;
      }

      id = R.id.typingDot2;
      View typingDot2 = ViewBindings.findChildViewById(rootView, id);
      if (typingDot2 == null) {
        break missingId;
      }

      id = R.id.typingDot3;
      View typingDot3 = ViewBindings.findChildViewById(rootView, id);
      if (typingDot3 == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast to LinearLayout is checked
      // last and throws ClassCastException for any other root type.
      return new ActivityChatBinding((LinearLayout) rootView, btnAttach, btnCancelReply, btnMic,
          btnSend, editMessage, layoutRecording, layoutReplyBar, layoutTypingIndicator,
          recyclerMessages, textPendingBanner, textRecordingTime, textReplyBarAuthor,
          textReplyBarPreview, toolbarChat, typingDot1, typingDot2, typingDot3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Callers therefore get either a binding with every field set or an exception, never null
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
