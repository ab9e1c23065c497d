/*
 * Gives typed access to the activity_lock layout, whose root is a LinearLayout holding a button, a
 * PIN input field, two text views and a toolbar. Either inflate overload builds the layout and
 * defers to bind. bind resolves the five children by id in a fixed order before calling the
 * private constructor, and throws on the first one it cannot find.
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
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityLockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnUnlock;

  /**
   * bind casts the lookup result to TextInputEditText on assignment, so a plain EditText with this
   * id fails with ClassCastException.
   */
  @NonNull
  public final TextInputEditText editPin;

  @NonNull
  public final TextView textPinError;

  @NonNull
  public final TextView textPinSetup;

  @NonNull
  public final MaterialToolbar toolbarLock;

  /**
   * Only bind calls this, and only after every argument was found to be non-null.
   */
  private ActivityLockBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnUnlock,
      @NonNull TextInputEditText editPin, @NonNull TextView textPinError,
      @NonNull TextView textPinSetup, @NonNull MaterialToolbar toolbarLock) {
    this.rootView = rootView;
    this.btnUnlock = btnUnlock;
    this.editPin = editPin;
    this.textPinError = textPinError;
    this.textPinSetup = textPinSetup;
    this.toolbarLock = toolbarLock;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as this layout's root; attachment, if asked for, happens on the
    // next lines and requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLockBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If btnUnlock and editPin are found but textPinError is not, the break leaves id as
    // R.id.textPinError, and textPinSetup and toolbarLock are never searched.
    missingId: {
      id = R.id.btnUnlock;
      MaterialButton btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.editPin;
      TextInputEditText editPin = ViewBindings.findChildViewById(rootView, id);
      if (editPin == null) {
        break missingId;
      }

      id = R.id.textPinError;
      TextView textPinError = ViewBindings.findChildViewById(rootView, id);
      if (textPinError == null) {
        break missingId;
      }

      id = R.id.textPinSetup;
      TextView textPinSetup = ViewBindings.findChildViewById(rootView, id);
      if (textPinSetup == null) {
        break missingId;
      }

      id = R.id.toolbarLock;
      MaterialToolbar toolbarLock = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLock == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after all five lookups passed, so a wrong root type
      // throws ClassCastException here.
      return new ActivityLockBinding((LinearLayout) rootView, btnUnlock, editPin, textPinError,
          textPinSetup, toolbarLock);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name from the line above, not the raw number, so the
    // failing view can be found in the layout file.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
