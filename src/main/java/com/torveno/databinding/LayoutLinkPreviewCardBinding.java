/*
 * Binds the layout_link_preview_card layout: a LinearLayout root holding a play icon, a thumbnail
 * image and three text views for description, domain and title. inflate builds the tree and passes
 * its root to bind, which looks up the five children by id. The root itself is also exposed as
 * layoutLinkPreview, so that field and getRoot return the same object. If a child is absent,
 * binding stops with a NullPointerException naming it.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;

public final class LayoutLinkPreviewCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView iconLinkPlay;

  @NonNull
  public final ImageView imageLinkThumb;

  /**
   * Same object as rootView, published under its layout name.
   */
  @NonNull
  public final LinearLayout layoutLinkPreview;

  @NonNull
  public final TextView textLinkDescription;

  @NonNull
  public final TextView textLinkDomain;

  @NonNull
  public final TextView textLinkTitle;

  /**
   * Private so instances come only from bind, after all five children have been found.
   */
  private LayoutLinkPreviewCardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView iconLinkPlay, @NonNull ImageView imageLinkThumb,
      @NonNull LinearLayout layoutLinkPreview, @NonNull TextView textLinkDescription,
      @NonNull TextView textLinkDomain, @NonNull TextView textLinkTitle) {
    this.rootView = rootView;
    this.iconLinkPlay = iconLinkPlay;
    this.imageLinkThumb = imageLinkThumb;
    this.layoutLinkPreview = layoutLinkPreview;
    this.textLinkDescription = textLinkDescription;
    this.textLinkDomain = textLinkDomain;
    this.textLinkTitle = textLinkTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLinkPreviewCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLinkPreviewCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so the returned root is always the card itself and not
    // the parent.
    View root = inflater.inflate(R.layout.layout_link_preview_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run iconLinkPlay, imageLinkThumb, textLinkDescription, textLinkDomain, textLinkTitle;
   * for a tree lacking only textLinkDomain, the first three succeed, the fourth breaks out, and
   * the message names textLinkDomain.
   */
  @NonNull
  public static LayoutLinkPreviewCardBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names the view in the exception.
    int id;
    missingId: {
      id = R.id.iconLinkPlay;
      ImageView iconLinkPlay = ViewBindings.findChildViewById(rootView, id);
      if (iconLinkPlay == null) {
        break missingId;
      }

      id = R.id.imageLinkThumb;
      ImageView imageLinkThumb = ViewBindings.findChildViewById(rootView, id);
      if (imageLinkThumb == null) {
        break missingId;
      }

      // Needs no id check because it is the root; the lookups before and after it are unaffected.
      LinearLayout layoutLinkPreview = (LinearLayout) rootView;

      id = R.id.textLinkDescription;
      TextView textLinkDescription = ViewBindings.findChildViewById(rootView, id);
      if (textLinkDescription == null) {
        break missingId;
      }

      id = R.id.textLinkDomain;
      TextView textLinkDomain = ViewBindings.findChildViewById(rootView, id);
      if (textLinkDomain == null) {
        break missingId;
      }

      id = R.id.textLinkTitle;
      TextView textLinkTitle = ViewBindings.findChildViewById(rootView, id);
      if (textLinkTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; a root that is not a LinearLayout fails here
      // with a ClassCastException instead of the missing-view error.
      return new LayoutLinkPreviewCardBinding((LinearLayout) rootView, iconLinkPlay,
          imageLinkThumb, layoutLinkPreview, textLinkDescription, textLinkDomain, textLinkTitle);
    }
    // Reached only through a break, so id still holds the first absent child's id, which
    // getResourceName turns into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
