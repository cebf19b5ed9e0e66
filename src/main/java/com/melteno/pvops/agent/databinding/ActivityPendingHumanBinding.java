/*
 * Wraps the pending-items list layout and exposes its toolbar, pull-to-refresh container, list
 * container and empty-state text as typed, non-null fields. inflate builds the layout and can
 * attach it, and bind works on an existing tree. Both finish in bind, which finds all four
 * children or throws on the first one missing.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.melteno.pvops.agent.R;

public final class ActivityPendingHumanBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts to LinearLayout, so another root type
   * throws a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView phEmpty;

  @NonNull
  public final LinearLayout phList;

  @NonNull
  public final SwipeRefreshLayout phRefresh;

  @NonNull
  public final MaterialToolbar phToolbar;

  private ActivityPendingHumanBinding(@NonNull LinearLayout rootView, @NonNull TextView phEmpty,
      @NonNull LinearLayout phList, @NonNull SwipeRefreshLayout phRefresh,
      @NonNull MaterialToolbar phToolbar) {
    this.rootView = rootView;
    this.phEmpty = phEmpty;
    this.phList = phList;
    this.phRefresh = phRefresh;
    this.phToolbar = phToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPendingHumanBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent, so the root gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPendingHumanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's root is returned. An optional parent only contributes
    // layout parameters.
    View root = inflater.inflate(R.layout.activity_pending_human, parent, false);
    // A true flag needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPendingHumanBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported by id.
    int id;
    missingId: {
      // Checked in this order. With phEmpty and phToolbar both absent, the exception names
      // phEmpty.
      id = R.id.phEmpty;
      TextView phEmpty = ViewBindings.findChildViewById(rootView, id);
      if (phEmpty == null) {
        break missingId;
      }

      id = R.id.phList;
      LinearLayout phList = ViewBindings.findChildViewById(rootView, id);
      if (phList == null) {
        break missingId;
      }

      id = R.id.phRefresh;
      SwipeRefreshLayout phRefresh = ViewBindings.findChildViewById(rootView, id);
      if (phRefresh == null) {
        break missingId;
      }

      id = R.id.phToolbar;
      MaterialToolbar phToolbar = ViewBindings.findChildViewById(rootView, id);
      if (phToolbar == null) {
        break missingId;
      }

      return new ActivityPendingHumanBinding((LinearLayout) rootView, phEmpty, phList, phRefresh,
          phToolbar);
    }
    // The failing id is turned into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
