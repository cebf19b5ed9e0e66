/*
 * Gives typed access to the workflow-monitor layout's views, which include an EditText and a
 * SwipeRefreshLayout. The inflate overloads build the tree and pass its root to bind. bind
 * resolves nine descendants by id in a fixed order and constructs the binding only when all nine
 * are found, otherwise it throws. Every field is final and set once, so a binding always refers to
 * the views of the single tree it was bound against.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

/**
 * View binding for {@code R.layout.activity_workflow_monitor}.
 */
public final class ActivityWorkflowMonitorBinding implements ViewBinding {
    /**
     * The layout's top-level view, exposed only through getRoot as the ViewBinding contract
     * requires.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout wfActorChips;

    @NonNull
    public final LinearLayout wfChrome;

    @NonNull
    public final TextView wfEmpty;

    @NonNull
    public final LinearLayout wfKindChips;

    @NonNull
    public final LinearLayout wfList;

    @NonNull
    public final TextView wfLive;

    @NonNull
    public final SwipeRefreshLayout wfRefresh;

    @NonNull
    public final EditText wfSearch;

    @NonNull
    public final TextView wfSearchGo;

    /**
     * Private so that construction goes only through bind, which guarantees that all nine
     * arguments are non-null views from one tree.
     */
    private ActivityWorkflowMonitorBinding(@NonNull LinearLayout rootView,
                                           @NonNull LinearLayout wfActorChips,
                                           @NonNull LinearLayout wfChrome,
                                           @NonNull TextView wfEmpty,
                                           @NonNull LinearLayout wfKindChips,
                                           @NonNull LinearLayout wfList,
                                           @NonNull TextView wfLive,
                                           @NonNull SwipeRefreshLayout wfRefresh,
                                           @NonNull EditText wfSearch,
                                           @NonNull TextView wfSearchGo) {
        this.rootView = rootView;
        this.wfActorChips = wfActorChips;
        this.wfChrome = wfChrome;
        this.wfEmpty = wfEmpty;
        this.wfKindChips = wfKindChips;
        this.wfList = wfList;
        this.wfLive = wfLive;
        this.wfRefresh = wfRefresh;
        this.wfSearch = wfSearch;
        this.wfSearchGo = wfSearchGo;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWorkflowMonitorBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root comes back detached and without layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWorkflowMonitorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's own root instead of the parent;
        // attachment, if wanted, follows as a separate step.
        View view = inflater.inflate(R.layout.activity_workflow_monitor, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException here, so callers
            // that ask to attach must pass a parent.
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityWorkflowMonitorBinding bind(@NonNull View view) {
        // Tracks the id being resolved so that, after any break, the failure path knows which view
        // was absent.
        int id;

        // Every child view is required; the first missing one is reported by its resource name.
        missingId: {
            // Lookups follow the alphabetical order of the fields, from wfActorChips to
            // wfSearchGo. For example, if wfList and wfSearch are both missing, the exception
            // names wfList, and wfSearch surfaces only on a later bind.
            id = R.id.wfActorChips;
            LinearLayout wfActorChips = ViewBindings.findChildViewById(view, id);
            if (wfActorChips == null) {
                break missingId;
            }

            id = R.id.wfChrome;
            LinearLayout wfChrome = ViewBindings.findChildViewById(view, id);
            if (wfChrome == null) {
                break missingId;
            }

            id = R.id.wfEmpty;
            // The generic result is cast on assignment; a view under this id that is not a
            // TextView fails with ClassCastException rather than being treated as missing.
            TextView wfEmpty = ViewBindings.findChildViewById(view, id);
            if (wfEmpty == null) {
                break missingId;
            }

            id = R.id.wfKindChips;
            LinearLayout wfKindChips = ViewBindings.findChildViewById(view, id);
            if (wfKindChips == null) {
                break missingId;
            }

            id = R.id.wfList;
            LinearLayout wfList = ViewBindings.findChildViewById(view, id);
            if (wfList == null) {
                break missingId;
            }

            id = R.id.wfLive;
            TextView wfLive = ViewBindings.findChildViewById(view, id);
            if (wfLive == null) {
                break missingId;
            }

            id = R.id.wfRefresh;
            SwipeRefreshLayout wfRefresh = ViewBindings.findChildViewById(view, id);
            if (wfRefresh == null) {
                break missingId;
            }

            id = R.id.wfSearch;
            // Here the match must be an EditText or a subclass of it, because a plain TextView
            // with this id would fail the cast.
            EditText wfSearch = ViewBindings.findChildViewById(view, id);
            if (wfSearch == null) {
                break missingId;
            }

            id = R.id.wfSearchGo;
            // Declared as TextView, so any TextView subclass with this id is accepted.
            TextView wfSearchGo = ViewBindings.findChildViewById(view, id);
            if (wfSearchGo == null) {
                break missingId;
            }

            // Executes only after all nine checks pass; the root must be a LinearLayout or this
            // cast throws ClassCastException.
            return new ActivityWorkflowMonitorBinding((LinearLayout) view, wfActorChips, wfChrome, wfEmpty, wfKindChips, wfList, wfLive, wfRefresh, wfSearch, wfSearchGo);
        }
        // An id without a resource entry makes getResourceName throw Resources.NotFoundException
        // before the message is built.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
