/*
 * Gives typed access to the workflow-approvals layout's views. The inflate overloads build the
 * tree and pass its root to bind. bind resolves three descendants by id in order and constructs
 * the binding once all three are present, otherwise it throws. Every field is final and assigned
 * once, tying the binding to that one tree.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.melteno.pvops.agent.R;

/**
 * View binding for {@code R.layout.activity_workflow_approvals}.
 */
public final class ActivityWorkflowApprovalsBinding implements ViewBinding {
    /**
     * Top-level view of the layout, exposed through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView wfEmpty;

    @NonNull
    public final LinearLayout wfList;

    @NonNull
    public final MaterialToolbar wfToolbar;

    /**
     * Reachable only from bind, so every argument comes from one tree and has been checked for
     * null.
     */
    private ActivityWorkflowApprovalsBinding(@NonNull LinearLayout rootView,
                                             @NonNull TextView wfEmpty,
                                             @NonNull LinearLayout wfList,
                                             @NonNull MaterialToolbar wfToolbar) {
        this.rootView = rootView;
        this.wfEmpty = wfEmpty;
        this.wfList = wfList;
        this.wfToolbar = wfToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWorkflowApprovalsBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the returned root is detached and lacks container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWorkflowApprovalsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's own root, which bind needs;
        // attachment is handled separately.
        View view = inflater.inflate(R.layout.activity_workflow_approvals, parent, false);
        if (attachToParent) {
            // attachToParent true needs a non-null parent, or this throws NullPointerException.
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityWorkflowApprovalsBinding bind(@NonNull View view) {
        int id;

        // Every child view is required; the first missing one is reported by its resource name.
        missingId: {
            // Order is wfEmpty, wfList, wfToolbar; with wfList and wfToolbar both missing, only
            // wfList is named.
            id = R.id.wfEmpty;
            // A view of the wrong class under this id fails the generic cast with
            // ClassCastException instead of returning null.
            TextView wfEmpty = ViewBindings.findChildViewById(view, id);
            if (wfEmpty == null) {
                break missingId;
            }

            id = R.id.wfList;
            LinearLayout wfList = ViewBindings.findChildViewById(view, id);
            if (wfList == null) {
                break missingId;
            }

            id = R.id.wfToolbar;
            MaterialToolbar wfToolbar = ViewBindings.findChildViewById(view, id);
            if (wfToolbar == null) {
                break missingId;
            }

            // Reached only after all three lookups succeed; the root must be a LinearLayout or the
            // cast throws ClassCastException.
            return new ActivityWorkflowApprovalsBinding((LinearLayout) view, wfEmpty, wfList, wfToolbar);
        }
        // getResourceName throws Resources.NotFoundException if the id has no resource entry.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
