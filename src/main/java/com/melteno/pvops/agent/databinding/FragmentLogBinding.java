/*
 * Binds the fragment_log layout, whose SwipeRefreshLayout root wraps an empty-state TextView and a
 * RecyclerView. The inflate overloads inflate the layout and call bind. bind looks up the two
 * children by id and throws if either is absent. The root is cast rather than looked up, and it
 * serves as both rootView and logRefresh.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class FragmentLogBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView logEmpty;

  @NonNull
  public final RecyclerView logList;

  @NonNull
  public final SwipeRefreshLayout logRefresh;

  private FragmentLogBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView logEmpty,
      @NonNull RecyclerView logList, @NonNull SwipeRefreshLayout logRefresh) {
    this.rootView = rootView;
    this.logEmpty = logEmpty;
    this.logList = logList;
    this.logRefresh = logRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up logEmpty first, then logList. If both are absent, only logEmpty is named in the
   * error.
   */
  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.logEmpty;
      TextView logEmpty = ViewBindings.findChildViewById(rootView, id);
      if (logEmpty == null) {
        break missingId;
      }

      id = R.id.logList;
      RecyclerView logList = ViewBindings.findChildViewById(rootView, id);
      if (logList == null) {
        break missingId;
      }

      // The root is cast because the child lookup does not match the root view. logRefresh is
      // therefore the same object as getRoot().
      SwipeRefreshLayout logRefresh = (SwipeRefreshLayout) rootView;

      return new FragmentLogBinding((SwipeRefreshLayout) rootView, logEmpty, logList, logRefresh);
    }
    // This runs only after a break, with id still holding the id of the child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
