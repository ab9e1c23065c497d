/*
 * Holds typed references to the views of the settings screen layout: a save button, a PIN text
 * field with its input layout, three switches and a toolbar. Both inflate overloads create the
 * layout and pass its root to bind. bind can also be called on its own with a view inflated
 * elsewhere. bind looks up every required child by id and builds the binding only when all are
 * found, so every public view field of a binding is non-null and its root is a LinearLayout.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The constructor is private, so bind is the only way to get an instance, and no instance can
 * exist with a missing view.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot typed as LinearLayout, so callers get the narrowed type
   * without casting.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSaveSettings;

  @NonNull
  public final TextInputEditText editPinSetting;

  @NonNull
  public final TextInputLayout layoutPin;

  @NonNull
  public final SwitchMaterial switchDarkMode;

  @NonNull
  public final SwitchMaterial switchNotifications;

  @NonNull
  public final SwitchMaterial switchPinLock;

  @NonNull
  public final MaterialToolbar toolbarSettings;

  /**
   * Only stores what bind has already found and checked, so the non-null guarantee of the fields
   * rests on bind.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSaveSettings, @NonNull TextInputEditText editPinSetting,
      @NonNull TextInputLayout layoutPin, @NonNull SwitchMaterial switchDarkMode,
      @NonNull SwitchMaterial switchNotifications, @NonNull SwitchMaterial switchPinLock,
      @NonNull MaterialToolbar toolbarSettings) {
    this.rootView = rootView;
    this.btnSaveSettings = btnSaveSettings;
    this.editPinSetting = editPinSetting;
    this.layoutPin = layoutPin;
    this.switchDarkMode = switchDarkMode;
    this.switchNotifications = switchNotifications;
    this.switchPinLock = switchPinLock;
    this.toolbarSettings = toolbarSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false: with true, LayoutInflater returns the parent instead of the layout
    // root, and bind would then search the wrong view. Passing the parent still lets it supply
    // layout params for the root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookups run in a fixed order and stop at the first miss. For example, if both
    // btnSaveSettings and toolbarSettings are absent, only btnSaveSettings is named in the error.
    missingId: {
      id = R.id.btnSaveSettings;
      MaterialButton btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.editPinSetting;
      TextInputEditText editPinSetting = ViewBindings.findChildViewById(rootView, id);
      if (editPinSetting == null) {
        break missingId;
      }

      id = R.id.layoutPin;
      TextInputLayout layoutPin = ViewBindings.findChildViewById(rootView, id);
      if (layoutPin == null) {
        break missingId;
      }

      id = R.id.switchDarkMode;
      SwitchMaterial switchDarkMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDarkMode == null) {
        break missingId;
      }

      id = R.id.switchNotifications;
      SwitchMaterial switchNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifications == null) {
        break missingId;
      }

      id = R.id.switchPinLock;
      SwitchMaterial switchPinLock = ViewBindings.findChildViewById(rootView, id);
      if (switchPinLock == null) {
        break missingId;
      }

      id = R.id.toolbarSettings;
      MaterialToolbar toolbarSettings = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSettings == null) {
        break missingId;
      }

      // Runs only after all seven lookups succeed. The cast requires the layout's root to be a
      // LinearLayout, and any other root type throws ClassCastException here.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnSaveSettings, editPinSetting,
          layoutPin, switchDarkMode, switchNotifications, switchPinLock, toolbarSettings);
    }
    // Reached only through a break. getResourceName turns the saved numeric id into its resource
    // name, so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
