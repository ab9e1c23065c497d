/*
 * Gives typed access to the five child views of the activity_chat_list layout, whose root is a
 * CoordinatorLayout. inflate builds the layout and hands the root to bind, which finds each child
 * by id and then builds the binding. If any id is missing, bind throws.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityChatListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnSettings;

  /**
   * bind assigns the lookup result straight to this type, so the view with this id must be a
   * FloatingActionButton, or a ClassCastException follows.
   */
  @NonNull
  public final FloatingActionButton fabAddContact;

  @NonNull
  public final RecyclerView recyclerChats;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityChatListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton btnMore, @NonNull ImageButton btnSettings,
      @NonNull FloatingActionButton fabAddContact, @NonNull RecyclerView recyclerChats,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.btnSettings = btnSettings;
    this.fabAddContact = fabAddContact;
    this.recyclerChats = recyclerChats;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the new root, not parent, while parent still shapes
    // its layout params.
    View root = inflater.inflate(R.layout.activity_chat_list, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If btnMore and btnSettings are found but fabAddContact is not, the break leaves id as
    // R.id.fabAddContact, and recyclerChats and toolbar are never looked up.
    missingId: {
      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.fabAddContact;
      FloatingActionButton fabAddContact = ViewBindings.findChildViewById(rootView, id);
      if (fabAddContact == null) {
        break missingId;
      }

      id = R.id.recyclerChats;
      RecyclerView recyclerChats = ViewBindings.findChildViewById(rootView, id);
      if (recyclerChats == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to CoordinatorLayout only after every child was found, so a wrong root
      // type shows up as ClassCastException here.
      return new ActivityChatListBinding((CoordinatorLayout) rootView, btnMore, btnSettings,
          fabAddContact, recyclerChats, toolbar);
    }
    // getResourceName turns the numeric id into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
