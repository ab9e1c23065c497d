/*
 * Binds the layout for a received message, whose FrameLayout root holds eleven named views: text
 * views for content, time and a reply quote, reaction containers, a swipe-reply icon, bubble
 * layouts and a single-view button. Both inflate overloads end in bind. bind looks up all eleven
 * children by id in a fixed order and builds the binding only when every one is found, so each
 * public field of an instance is non-null. A missing id fails with a NullPointerException naming
 * it; a view of the wrong type fails with ClassCastException.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances exist only through bind, because the constructor is private.
 */
public final class ItemMessageReceivedBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnSingleView;

  /**
   * bubbleContainer, columnBubble, layoutReactionsInner and layoutReplyQuote are all typed
   * LinearLayout. Each must be a LinearLayout or a subclass of it in the layout, or bind throws
   * ClassCastException on assignment.
   */
  @NonNull
  public final LinearLayout bubbleContainer;

  @NonNull
  public final LinearLayout columnBubble;

  @NonNull
  public final ImageView iconSwipeReply;

  @NonNull
  public final LinearLayout layoutReactionsInner;

  @NonNull
  public final LinearLayout layoutReplyQuote;

  /**
   * Bound apart from layoutReactionsInner; the binding does not check which of the two contains
   * the other.
   */
  @NonNull
  public final HorizontalScrollView scrollReactions;

  @NonNull
  public final TextView textContent;

  @NonNull
  public final TextView textReplyAuthor;

  @NonNull
  public final TextView textReplyPreview;

  @NonNull
  public final TextView textTime;

  /**
   * Parameters follow the same order as bind's lookups and are stored without further checks.
   */
  private ItemMessageReceivedBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnSingleView, @NonNull LinearLayout bubbleContainer,
      @NonNull LinearLayout columnBubble, @NonNull ImageView iconSwipeReply,
      @NonNull LinearLayout layoutReactionsInner, @NonNull LinearLayout layoutReplyQuote,
      @NonNull HorizontalScrollView scrollReactions, @NonNull TextView textContent,
      @NonNull TextView textReplyAuthor, @NonNull TextView textReplyPreview,
      @NonNull TextView textTime) {
    this.rootView = rootView;
    this.btnSingleView = btnSingleView;
    this.bubbleContainer = bubbleContainer;
    this.columnBubble = columnBubble;
    this.iconSwipeReply = iconSwipeReply;
    this.layoutReactionsInner = layoutReactionsInner;
    this.layoutReplyQuote = layoutReplyQuote;
    this.scrollReactions = scrollReactions;
    this.textContent = textContent;
    this.textReplyAuthor = textReplyAuthor;
    this.textReplyPreview = textReplyPreview;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps the returned view as the message root that bind needs; the parent,
    // if given, only supplies layout params.
    View root = inflater.inflate(R.layout.item_message_received, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageReceivedBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // All eleven checks stop at the first miss, in name order from btnSingleView to textTime. For
    // example, if layoutReplyQuote and textReplyAuthor are both absent, only layoutReplyQuote is
    // named, since it is checked sixth and textReplyAuthor ninth.
    missingId: {
      id = R.id.btnSingleView;
      MaterialButton btnSingleView = ViewBindings.findChildViewById(rootView, id);
      if (btnSingleView == null) {
        break missingId;
      }

      id = R.id.bubbleContainer;
      LinearLayout bubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (bubbleContainer == null) {
        break missingId;
      }

      id = R.id.columnBubble;
      LinearLayout columnBubble = ViewBindings.findChildViewById(rootView, id);
      if (columnBubble == null) {
        break missingId;
      }

      id = R.id.iconSwipeReply;
      ImageView iconSwipeReply = ViewBindings.findChildViewById(rootView, id);
      if (iconSwipeReply == null) {
        break missingId;
      }

      id = R.id.layoutReactionsInner;
      LinearLayout layoutReactionsInner = ViewBindings.findChildViewById(rootView, id);
      if (layoutReactionsInner == null) {
        break missingId;
      }

      id = R.id.layoutReplyQuote;
      LinearLayout layoutReplyQuote = ViewBindings.findChildViewById(rootView, id);
      if (layoutReplyQuote == null) {
        break missingId;
      }

      id = R.id.scrollReactions;
      HorizontalScrollView scrollReactions = ViewBindings.findChildViewById(rootView, id);
      if (scrollReactions == null) {
        break missingId;
      }

      id = R.id.textContent;
      TextView textContent = ViewBindings.findChildViewById(rootView, id);
      if (textContent == null) {
        break missingId;
      }

      id = R.id.textReplyAuthor;
      TextView textReplyAuthor = ViewBindings.findChildViewById(rootView, id);
      if (textReplyAuthor == null) {
        break missingId;
      }

      id = R.id.textReplyPreview;
      TextView textReplyPreview = ViewBindings.findChildViewById(rootView, id);
      if (textReplyPreview == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // Reached with all eleven views found; the cast then requires the layout root to be a
      // FrameLayout.
      return new ItemMessageReceivedBinding((FrameLayout) rootView, btnSingleView, bubbleContainer,
          columnBubble, iconSwipeReply, layoutReactionsInner, layoutReplyQuote, scrollReactions,
          textContent, textReplyAuthor, textReplyPreview, textTime);
    }
    // id still holds the failing lookup's id, because every step assigns it before searching.
    // getResourceName turns that id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
