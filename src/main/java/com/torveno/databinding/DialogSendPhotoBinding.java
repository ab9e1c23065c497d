/*
 * Binds the send-photo dialog layout: two radio groups, five material radio buttons, a
 * LinearLayout container and a compress switch under a LinearLayout root. Creation always ends in
 * bind, which looks up all nine children by id. bind calls the private constructor only when every
 * lookup succeeds, so every public field is non-null. A missing id ends bind with a
 * NullPointerException naming it; a view of the wrong type ends it with a ClassCastException.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * No instance exists without a successful bind, because the constructor is private.
 */
public final class DialogSendPhotoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as LinearLayout, so the view under this id must be a LinearLayout or a subclass of
   * it. Otherwise the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout layoutSingleViewDuration;

  @NonNull
  public final MaterialRadioButton radioDuration1;

  /**
   * Fields and lookups follow name order, in which radioDuration10 sorts before radioDuration5,
   * because names are compared character by character and '1' comes before '5'.
   */
  @NonNull
  public final MaterialRadioButton radioDuration10;

  @NonNull
  public final MaterialRadioButton radioDuration5;

  @NonNull
  public final MaterialRadioButton radioPhotoNormal;

  @NonNull
  public final MaterialRadioButton radioPhotoSingleView;

  /**
   * Held separately from the buttons, which are bound as their own fields; the binding itself does
   * not link buttons to groups.
   */
  @NonNull
  public final RadioGroup radioPhotoType;

  @NonNull
  public final RadioGroup radioViewDuration;

  @NonNull
  public final SwitchMaterial switchCompressPhoto;

  /**
   * Takes the nine views in the same order bind finds them and only assigns them.
   */
  private DialogSendPhotoBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutSingleViewDuration, @NonNull MaterialRadioButton radioDuration1,
      @NonNull MaterialRadioButton radioDuration10, @NonNull MaterialRadioButton radioDuration5,
      @NonNull MaterialRadioButton radioPhotoNormal,
      @NonNull MaterialRadioButton radioPhotoSingleView, @NonNull RadioGroup radioPhotoType,
      @NonNull RadioGroup radioViewDuration, @NonNull SwitchMaterial switchCompressPhoto) {
    this.rootView = rootView;
    this.layoutSingleViewDuration = layoutSingleViewDuration;
    this.radioDuration1 = radioDuration1;
    this.radioDuration10 = radioDuration10;
    this.radioDuration5 = radioDuration5;
    this.radioPhotoNormal = radioPhotoNormal;
    this.radioPhotoSingleView = radioPhotoSingleView;
    this.radioPhotoType = radioPhotoType;
    this.radioViewDuration = radioViewDuration;
    this.switchCompressPhoto = switchCompressPhoto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSendPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSendPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so that the inflated root, not the parent, is what bind
    // receives. The parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_send_photo, parent, false);
    if (attachToParent) {
      // Only here is the view attached, and only on request; parent must be non-null in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSendPhotoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // The nine checks stop at the first miss. For example, if radioPhotoType and
    // switchCompressPhoto are both absent, the error names radioPhotoType, since it is checked
    // seventh and the switch ninth.
    missingId: {
      id = R.id.layoutSingleViewDuration;
      LinearLayout layoutSingleViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (layoutSingleViewDuration == null) {
        break missingId;
      }

      id = R.id.radioDuration1;
      MaterialRadioButton radioDuration1 = ViewBindings.findChildViewById(rootView, id);
      if (radioDuration1 == null) {
        break missingId;
      }

      id = R.id.radioDuration10;
      MaterialRadioButton radioDuration10 = ViewBindings.findChildViewById(rootView, id);
      if (radioDuration10 == null) {
        break missingId;
      }

      id = R.id.radioDuration5;
      MaterialRadioButton radioDuration5 = ViewBindings.findChildViewById(rootView, id);
      if (radioDuration5 == null) {
        break missingId;
      }

      id = R.id.radioPhotoNormal;
      MaterialRadioButton radioPhotoNormal = ViewBindings.findChildViewById(rootView, id);
      if (radioPhotoNormal == null) {
        break missingId;
      }

      id = R.id.radioPhotoSingleView;
      MaterialRadioButton radioPhotoSingleView = ViewBindings.findChildViewById(rootView, id);
      if (radioPhotoSingleView == null) {
        break missingId;
      }

      id = R.id.radioPhotoType;
      RadioGroup radioPhotoType = ViewBindings.findChildViewById(rootView, id);
      if (radioPhotoType == null) {
        break missingId;
      }

      id = R.id.radioViewDuration;
      RadioGroup radioViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (radioViewDuration == null) {
        break missingId;
      }

      id = R.id.switchCompressPhoto;
      SwitchMaterial switchCompressPhoto = ViewBindings.findChildViewById(rootView, id);
      if (switchCompressPhoto == null) {
        break missingId;
      }

      // Reached with all nine views found; the cast then requires the layout root to be a
      // LinearLayout.
      return new DialogSendPhotoBinding((LinearLayout) rootView, layoutSingleViewDuration,
          radioDuration1, radioDuration10, radioDuration5, radioPhotoNormal, radioPhotoSingleView,
          radioPhotoType, radioViewDuration, switchCompressPhoto);
    }
    // id holds the failing lookup's id, because each step assigns id before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
