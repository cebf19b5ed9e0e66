/*
 * Gives typed access to the work-groups layout's views. The inflate overloads create the view tree
 * and pass its root to bind. bind resolves five descendants by id in a fixed order and builds the
 * binding only if none is missing, otherwise it throws. All references are final and set once in
 * the private constructor, so the binding and its tree stay paired for the binding's lifetime.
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

/**
 * View binding for {@code R.layout.activity_work_groups}.
 */
public final class ActivityWorkGroupsBinding implements ViewBinding {
    /**
     * Root of the inflated tree, returned by getRoot; callers attach or display this view rather
     * than any child field.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView workGroupsEmpty;

    @NonNull
    public final TextView workGroupsHint;

    @NonNull
    public final LinearLayout workGroupsList;

    @NonNull
    public final SwipeRefreshLayout workGroupsRefresh;

    @NonNull
    public final MaterialToolbar workGroupsToolbar;

    /**
     * Only bind calls this constructor, which keeps every field non-null as the annotations
     * promise.
     */
    private ActivityWorkGroupsBinding(@NonNull LinearLayout rootView,
                                      @NonNull TextView workGroupsEmpty,
                                      @NonNull TextView workGroupsHint,
                                      @NonNull LinearLayout workGroupsList,
                                      @NonNull SwipeRefreshLayout workGroupsRefresh,
                                      @NonNull MaterialToolbar workGroupsToolbar) {
        this.rootView = rootView;
        this.workGroupsEmpty = workGroupsEmpty;
        this.workGroupsHint = workGroupsHint;
        this.workGroupsList = workGroupsList;
        this.workGroupsRefresh = workGroupsRefresh;
        this.workGroupsToolbar = workGroupsToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWorkGroupsBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience path with no parent: the root stays detached and has no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWorkGroupsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The third argument is always false, so inflate returns the layout's root and not the
        // parent; attaching is a separate step below.
        View view = inflater.inflate(R.layout.activity_work_groups, parent, false);
        if (attachToParent) {
            // Needs a non-null parent whenever attachToParent is true, or this line throws
            // NullPointerException.
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityWorkGroupsBinding bind(@NonNull View view) {
        // Set before each lookup so the failure path below can report which id it stopped on.
        int id;

        // Every child view is required; the first missing one is reported by its resource name.
        missingId: {
            // Checks run in field order (workGroupsEmpty, workGroupsHint, workGroupsList,
            // workGroupsRefresh, workGroupsToolbar); if the hint and the toolbar were both absent,
            // only workGroupsHint would be named.
            id = R.id.workGroupsEmpty;
            // A view found under this id but of another class fails the implicit generic cast with
            // ClassCastException rather than yielding null.
            TextView workGroupsEmpty = ViewBindings.findChildViewById(view, id);
            if (workGroupsEmpty == null) {
                break missingId;
            }

            id = R.id.workGroupsHint;
            TextView workGroupsHint = ViewBindings.findChildViewById(view, id);
            if (workGroupsHint == null) {
                break missingId;
            }

            id = R.id.workGroupsList;
            LinearLayout workGroupsList = ViewBindings.findChildViewById(view, id);
            if (workGroupsList == null) {
                break missingId;
            }

            id = R.id.workGroupsRefresh;
            SwipeRefreshLayout workGroupsRefresh = ViewBindings.findChildViewById(view, id);
            if (workGroupsRefresh == null) {
                break missingId;
            }

            id = R.id.workGroupsToolbar;
            MaterialToolbar workGroupsToolbar = ViewBindings.findChildViewById(view, id);
            if (workGroupsToolbar == null) {
                break missingId;
            }

            // Runs only after all five lookups succeed; a root that is not a LinearLayout throws
            // ClassCastException here.
            return new ActivityWorkGroupsBinding((LinearLayout) view, workGroupsEmpty, workGroupsHint, workGroupsList, workGroupsRefresh, workGroupsToolbar);
        }
        // An id with no resource entry makes getResourceName throw Resources.NotFoundException
        // before the message is built.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
