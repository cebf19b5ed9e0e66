/*
 * Binds the fragment_workbench layout, whose root must be a NestedScrollView holding a
 * RecyclerView with ID workbenchGrid among its descendants. inflate loads the layout and passes
 * the root to bind. bind throws an error naming workbenchGrid when that view is absent.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class FragmentWorkbenchBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RecyclerView workbenchGrid;

  private FragmentWorkbenchBinding(@NonNull NestedScrollView rootView,
      @NonNull RecyclerView workbenchGrid) {
    this.rootView = rootView;
    this.workbenchGrid = workbenchGrid;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkbenchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkbenchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout parameters; the root is
    // attached explicitly below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_workbench, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkbenchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // workbenchGrid is the only required view, so any break reports that ID.
    missingId: {
      id = R.id.workbenchGrid;
      RecyclerView workbenchGrid = ViewBindings.findChildViewById(rootView, id);
      if (workbenchGrid == null) {
        break missingId;
      }

      // Unlike the other layouts, the root has no public field of its own; it is reachable only
      // through getRoot, and this cast throws ClassCastException if the root is not a
      // NestedScrollView.
      return new FragmentWorkbenchBinding((NestedScrollView) rootView, workbenchGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
