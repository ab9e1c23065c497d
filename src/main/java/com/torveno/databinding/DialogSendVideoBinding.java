/*
 * Binds the send-video dialog layout: two radio buttons, their radio group and a compress switch
 * under a LinearLayout root. inflate creates the layout and passes its root to bind. bind checks
 * the four children by id in a fixed order and constructs the binding only when all are present.
 * Each public field of an existing binding is therefore non-null.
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

public final class DialogSendVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like the other views, public and final, and set once in the constructor from bind's lookup.
   */
  @NonNull
  public final MaterialRadioButton radioVideoNormal;

  @NonNull
  public final MaterialRadioButton radioVideoSingleView;

  /**
   * Bound as its own field next to the two buttons; the binding does not record which buttons
   * belong to it.
   */
  @NonNull
  public final RadioGroup radioVideoType;

  @NonNull
  public final SwitchMaterial switchCompressVideo;

  /**
   * Private, so callers must go through bind and its checks to get an instance.
   */
  private DialogSendVideoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialRadioButton radioVideoNormal,
      @NonNull MaterialRadioButton radioVideoSingleView, @NonNull RadioGroup radioVideoType,
      @NonNull SwitchMaterial switchCompressVideo) {
    this.rootView = rootView;
    this.radioVideoNormal = radioVideoNormal;
    this.radioVideoSingleView = radioVideoSingleView;
    this.radioVideoType = radioVideoType;
    this.switchCompressVideo = switchCompressVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSendVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSendVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the layout's own root; attaching through the inflater would
    // return the parent instead.
    View root = inflater.inflate(R.layout.dialog_send_video, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSendVideoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Order is radioVideoNormal, radioVideoSingleView, radioVideoType, switchCompressVideo. If
    // both radio buttons are missing, only radioVideoNormal is named.
    missingId: {
      id = R.id.radioVideoNormal;
      MaterialRadioButton radioVideoNormal = ViewBindings.findChildViewById(rootView, id);
      if (radioVideoNormal == null) {
        break missingId;
      }

      id = R.id.radioVideoSingleView;
      MaterialRadioButton radioVideoSingleView = ViewBindings.findChildViewById(rootView, id);
      if (radioVideoSingleView == null) {
        break missingId;
      }

      id = R.id.radioVideoType;
      RadioGroup radioVideoType = ViewBindings.findChildViewById(rootView, id);
      if (radioVideoType == null) {
        break missingId;
      }

      id = R.id.switchCompressVideo;
      SwitchMaterial switchCompressVideo = ViewBindings.findChildViewById(rootView, id);
      if (switchCompressVideo == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new DialogSendVideoBinding((LinearLayout) rootView, radioVideoNormal,
          radioVideoSingleView, radioVideoType, switchCompressVideo);
    }
    // Only a break from the labeled block gets here; the saved id is turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
