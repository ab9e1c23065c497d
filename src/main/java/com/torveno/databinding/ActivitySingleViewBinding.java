/*
 * Binds the single-view layout, whose FrameLayout root holds an image view, a media3 PlayerView, a
 * circular progress indicator and a timer text view. Both inflate overloads go through bind, which
 * finds all four children by id before calling the private constructor, so each public field of a
 * binding is non-null.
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
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ActivitySingleViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imageFull;

  /**
   * Typed as the media3 PlayerView, so a view of another type under this id fails in bind with
   * ClassCastException, not as a missing view.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final TextView textTimer;

  private ActivitySingleViewBinding(@NonNull FrameLayout rootView, @NonNull ImageView imageFull,
      @NonNull PlayerView playerView, @NonNull CircularProgressIndicator progressLoading,
      @NonNull TextView textTimer) {
    this.rootView = rootView;
    this.imageFull = imageFull;
    this.playerView = playerView;
    this.progressLoading = progressLoading;
    this.textTimer = textTimer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySingleViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller places the root, for example with
    // setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySingleViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated root as the return value; with true, LayoutInflater would return
    // the parent and bind would search it instead.
    View root = inflater.inflate(R.layout.activity_single_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySingleViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Checks go imageFull, playerView, progressLoading, textTimer. If playerView and textTimer are
    // both missing, only playerView is reported.
    missingId: {
      id = R.id.imageFull;
      ImageView imageFull = ViewBindings.findChildViewById(rootView, id);
      if (imageFull == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.textTimer;
      TextView textTimer = ViewBindings.findChildViewById(rootView, id);
      if (textTimer == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivitySingleViewBinding((FrameLayout) rootView, imageFull, playerView,
          progressLoading, textTimer);
    }
    // Only a break reaches this, with id still holding the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
