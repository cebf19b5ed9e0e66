/*
 * Binds the fragment_tools_center layout, whose root must be a SwipeRefreshLayout with a
 * RecyclerView of ID toolsGrid somewhere beneath it. inflate loads the layout and passes the root
 * to bind. bind either returns the binding or throws an error naming the missing view. The root
 * also serves as toolsRefresh, so getRoot and toolsRefresh return the same view.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class FragmentToolsCenterBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView toolsGrid;

  @NonNull
  public final SwipeRefreshLayout toolsRefresh;

  private FragmentToolsCenterBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView toolsGrid, @NonNull SwipeRefreshLayout toolsRefresh) {
    this.rootView = rootView;
    this.toolsGrid = toolsGrid;
    this.toolsRefresh = toolsRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentToolsCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentToolsCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens below, and a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_tools_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentToolsCenterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // toolsGrid is the only lookup, so a break always reports toolsGrid.
    missingId: {
      id = R.id.toolsGrid;
      RecyclerView toolsGrid = ViewBindings.findChildViewById(rootView, id);
      if (toolsGrid == null) {
        break missingId;
      }

      // Not a lookup: the root is cast directly, and a root of another type throws
      // ClassCastException here.
      SwipeRefreshLayout toolsRefresh = (SwipeRefreshLayout) rootView;

      return new FragmentToolsCenterBinding((SwipeRefreshLayout) rootView, toolsGrid,
          toolsRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
