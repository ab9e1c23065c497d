/*
 * Gives typed access to the activity_link_watch layout: a LinearLayout root holding a ProgressBar,
 * a MaterialToolbar and a WebView. inflate builds the layout and passes its root to bind, which
 * finds the three children by id. If any of them is missing, bind throws.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityLinkWatchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressLinkWatch;

  @NonNull
  public final MaterialToolbar toolbarLinkWatch;

  /**
   * Typed as the platform WebView, so the view in the layout must be a WebView or a subclass of it
   * for bind to succeed.
   */
  @NonNull
  public final WebView webLinkWatch;

  private ActivityLinkWatchBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressLinkWatch, @NonNull MaterialToolbar toolbarLinkWatch,
      @NonNull WebView webLinkWatch) {
    this.rootView = rootView;
    this.progressLinkWatch = progressLinkWatch;
    this.toolbarLinkWatch = toolbarLinkWatch;
    this.webLinkWatch = webLinkWatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLinkWatchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinkWatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is returned unattached unless attachToParent asks for addView below, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_link_watch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinkWatchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookup order decides which id is reported: if both the toolbar and the web view are
    // missing, only R.id.toolbarLinkWatch appears in the message.
    missingId: {
      id = R.id.progressLinkWatch;
      ProgressBar progressLinkWatch = ViewBindings.findChildViewById(rootView, id);
      if (progressLinkWatch == null) {
        break missingId;
      }

      id = R.id.toolbarLinkWatch;
      MaterialToolbar toolbarLinkWatch = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLinkWatch == null) {
        break missingId;
      }

      id = R.id.webLinkWatch;
      WebView webLinkWatch = ViewBindings.findChildViewById(rootView, id);
      if (webLinkWatch == null) {
        break missingId;
      }

      // This line runs only once all three views were found; the cast requires a LinearLayout
      // root.
      return new ActivityLinkWatchBinding((LinearLayout) rootView, progressLinkWatch,
          toolbarLinkWatch, webLinkWatch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so the fields are never null on a returned binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
