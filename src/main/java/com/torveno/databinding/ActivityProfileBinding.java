/*
 * Gives typed access to the activity_profile layout, whose root is a LinearLayout holding two
 * buttons, a name field, an image view and a toolbar. inflate builds the layout and passes it to
 * bind, which resolves the five children by id in a fixed order. If any child is missing, bind
 * throws and names the first missing id.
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
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnChangePhoto;

  @NonNull
  public final MaterialButton btnSaveProfile;

  @NonNull
  public final TextInputEditText editNickname;

  /**
   * bind casts the lookup result to ShapeableImageView on assignment, so a plain ImageView with
   * this id throws ClassCastException.
   */
  @NonNull
  public final ShapeableImageView imageProfileAvatar;

  @NonNull
  public final MaterialToolbar toolbarProfile;

  private ActivityProfileBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnChangePhoto, @NonNull MaterialButton btnSaveProfile,
      @NonNull TextInputEditText editNickname, @NonNull ShapeableImageView imageProfileAvatar,
      @NonNull MaterialToolbar toolbarProfile) {
    this.rootView = rootView;
    this.btnChangePhoto = btnChangePhoto;
    this.btnSaveProfile = btnSaveProfile;
    this.editNickname = editNickname;
    this.imageProfileAvatar = imageProfileAvatar;
    this.toolbarProfile = toolbarProfile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return this layout's root; the optional addView that follows needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If btnChangePhoto is found but btnSaveProfile is not, id is left as R.id.btnSaveProfile and
    // the remaining three views are never looked up.
    missingId: {
      id = R.id.btnChangePhoto;
      MaterialButton btnChangePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePhoto == null) {
        break missingId;
      }

      id = R.id.btnSaveProfile;
      MaterialButton btnSaveProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveProfile == null) {
        break missingId;
      }

      id = R.id.editNickname;
      // R.id.editNickname is the same constant the login binding uses, but the search covers only
      // this rootView, so it finds this layout's field.
      TextInputEditText editNickname = ViewBindings.findChildViewById(rootView, id);
      if (editNickname == null) {
        break missingId;
      }

      id = R.id.imageProfileAvatar;
      ShapeableImageView imageProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageProfileAvatar == null) {
        break missingId;
      }

      id = R.id.toolbarProfile;
      MaterialToolbar toolbarProfile = ViewBindings.findChildViewById(rootView, id);
      if (toolbarProfile == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityProfileBinding((LinearLayout) rootView, btnChangePhoto, btnSaveProfile,
          editNickname, imageProfileAvatar, toolbarProfile);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so a returned binding always has every field set.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
