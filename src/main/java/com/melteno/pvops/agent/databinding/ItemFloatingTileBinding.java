/*
 * Gives typed access to the views of R.layout.item_floating_tile. inflate builds the tree and bind
 * finds four TextViews and one LinearLayout by id, storing them with the FrameLayout root in final
 * fields. Only bind calls the private constructor, so every instance holds all five views, and a
 * missing view raises a NullPointerException naming its id.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class ItemFloatingTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tileBadge;

  @NonNull
  public final TextView tileIcon;

  /**
   * Found by id below the root, and typed LinearLayout while the root is a FrameLayout. It is
   * therefore a different object from the one getRoot returns.
   */
  @NonNull
  public final LinearLayout tileRoot;

  @NonNull
  public final TextView tileSubtitle;

  @NonNull
  public final TextView tileTitle;

  private ItemFloatingTileBinding(@NonNull FrameLayout rootView, @NonNull TextView tileBadge,
      @NonNull TextView tileIcon, @NonNull LinearLayout tileRoot, @NonNull TextView tileSubtitle,
      @NonNull TextView tileTitle) {
    this.rootView = rootView;
    this.tileBadge = tileBadge;
    this.tileIcon = tileIcon;
    this.tileRoot = tileRoot;
    this.tileSubtitle = tileSubtitle;
    this.tileTitle = tileTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFloatingTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFloatingTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root, which bind later casts to FrameLayout. A
    // given parent only supplies layout params here, and it must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.item_floating_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFloatingTileBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in field order, and the first null leaves the block with id set to that view's
    // id. For example, a layout without tileRoot reports R.id.tileRoot even if the later views
    // exist.
    missingId: {
      id = R.id.tileBadge;
      TextView tileBadge = ViewBindings.findChildViewById(rootView, id);
      if (tileBadge == null) {
        break missingId;
      }

      id = R.id.tileIcon;
      TextView tileIcon = ViewBindings.findChildViewById(rootView, id);
      if (tileIcon == null) {
        break missingId;
      }

      id = R.id.tileRoot;
      LinearLayout tileRoot = ViewBindings.findChildViewById(rootView, id);
      if (tileRoot == null) {
        break missingId;
      }

      id = R.id.tileSubtitle;
      TextView tileSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tileSubtitle == null) {
        break missingId;
      }

      id = R.id.tileTitle;
      TextView tileTitle = ViewBindings.findChildViewById(rootView, id);
      if (tileTitle == null) {
        break missingId;
      }

      // The root is cast only after all five lookups pass, so a root of another type raises
      // ClassCastException here instead of the missing-view error.
      return new ItemFloatingTileBinding((FrameLayout) rootView, tileBadge, tileIcon, tileRoot,
          tileSubtitle, tileTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
