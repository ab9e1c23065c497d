/*
 * Holds typed references to the views of the item_message_sent layout so callers reach each child
 * without their own lookups. The two inflate methods build the view tree from that layout and hand
 * its root to bind. bind looks up twelve children by id, checks each one is present, casts the
 * root to FrameLayout and only then calls the private constructor. Every field is final and set
 * once, so a binding stays tied to the tree it was built from; an absent child stops binding with
 * a NullPointerException naming that child's resource.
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

public final class ItemMessageSentBinding implements ViewBinding {
  /**
   * The layout's outermost view, kept private and reached through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnSingleView;

  @NonNull
  public final LinearLayout bubbleContainer;

  @NonNull
  public final LinearLayout columnBubble;

  @NonNull
  public final ImageView iconStatus;

  @NonNull
  public final ImageView iconSwipeReply;

  @NonNull
  public final LinearLayout layoutReactionsInner;

  @NonNull
  public final LinearLayout layoutReplyQuote;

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
   * Private so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ItemMessageSentBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnSingleView, @NonNull LinearLayout bubbleContainer,
      @NonNull LinearLayout columnBubble, @NonNull ImageView iconStatus,
      @NonNull ImageView iconSwipeReply, @NonNull LinearLayout layoutReactionsInner,
      @NonNull LinearLayout layoutReplyQuote, @NonNull HorizontalScrollView scrollReactions,
      @NonNull TextView textContent, @NonNull TextView textReplyAuthor,
      @NonNull TextView textReplyPreview, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.btnSingleView = btnSingleView;
    this.bubbleContainer = bubbleContainer;
    this.columnBubble = columnBubble;
    this.iconStatus = iconStatus;
    this.iconSwipeReply = iconSwipeReply;
    this.layoutReactionsInner = layoutReactionsInner;
    this.layoutReplyQuote = layoutReplyQuote;
    this.scrollReactions = scrollReactions;
    this.textContent = textContent;
    this.textReplyAuthor = textReplyAuthor;
    this.textReplyPreview = textReplyPreview;
    this.textTime = textTime;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers can use FrameLayout methods on
   * the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build the root's layout parameters against,
   * and the tree is left detached.
   */
  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so layout parameters can be built for it, but attachment is always
    // false here; with true, the inflater would return the parent rather than the inflated root.
    View root = inflater.inflate(R.layout.item_message_sent, parent, false);
    // Attaching through addView keeps root as the inflated view, so bind receives the layout's own
    // root in both cases.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are checked in the order written, so for a tree lacking both btnSingleView and
   * textTime the exception names btnSingleView, the first one reached.
   */
  @NonNull
  public static ItemMessageSentBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names the view in the exception.
    int id;
    missingId: {
      id = R.id.btnSingleView;
      // findChildViewById searches beneath rootView by id; a null result means the layout holds no
      // view with that id.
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

      id = R.id.iconStatus;
      ImageView iconStatus = ViewBindings.findChildViewById(rootView, id);
      if (iconStatus == null) {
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

      // Reached only when all twelve lookups succeeded; a root that is not a FrameLayout fails
      // here with a ClassCastException instead of the missing-view error.
      return new ItemMessageSentBinding((FrameLayout) rootView, btnSingleView, bubbleContainer,
          columnBubble, iconStatus, iconSwipeReply, layoutReactionsInner, layoutReplyQuote,
          scrollReactions, textContent, textReplyAuthor, textReplyPreview, textTime);
    }
    // Control arrives here only through a break, so id still holds the first absent child's id;
    // getResourceName turns it into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
