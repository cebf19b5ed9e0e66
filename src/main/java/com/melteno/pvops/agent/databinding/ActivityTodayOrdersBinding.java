/*
 * Gives typed access to the today-orders layout's views. Both inflate overloads build the tree
 * from the layout resource and hand its root to bind. bind looks up eight descendants by id, one
 * after another, and constructs the binding only after every lookup has returned a view. Each
 * field is final and set once in the private constructor, so a binding always reflects the single
 * tree it was bound to, and callers reach that tree through getRoot.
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
 * View binding for {@code R.layout.activity_today_orders}.
 */
public final class ActivityTodayOrdersBinding implements ViewBinding {
    /**
     * The layout's top-level view, kept private and exposed only through getRoot as the
     * ViewBinding contract requires.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout categoryChips;

    @NonNull
    public final TextView ordersAsOf;

    @NonNull
    public final TextView ordersEmpty;

    @NonNull
    public final TextView ordersFilterHint;

    @NonNull
    public final LinearLayout ordersList;

    @NonNull
    public final SwipeRefreshLayout ordersRefresh;

    @NonNull
    public final MaterialToolbar ordersToolbar;

    @NonNull
    public final LinearLayout sessionChips;

    /**
     * Private so that instances come only from bind, where every argument has already been found
     * in the same tree and checked for null.
     */
    private ActivityTodayOrdersBinding(@NonNull LinearLayout rootView,
                                       @NonNull LinearLayout categoryChips,
                                       @NonNull TextView ordersAsOf,
                                       @NonNull TextView ordersEmpty,
                                       @NonNull TextView ordersFilterHint,
                                       @NonNull LinearLayout ordersList,
                                       @NonNull SwipeRefreshLayout ordersRefresh,
                                       @NonNull MaterialToolbar ordersToolbar,
                                       @NonNull LinearLayout sessionChips) {
        this.rootView = rootView;
        this.categoryChips = categoryChips;
        this.ordersAsOf = ordersAsOf;
        this.ordersEmpty = ordersEmpty;
        this.ordersFilterHint = ordersFilterHint;
        this.ordersList = ordersList;
        this.ordersRefresh = ordersRefresh;
        this.ordersToolbar = ordersToolbar;
        this.sessionChips = sessionChips;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTodayOrdersBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no parent-derived layout params and is
        // returned detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTodayOrdersBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false stops the inflater from attaching and makes it return the layout's own
        // root rather than the parent, which is what bind needs; a non-null parent still supplies
        // the root's layout params.
        View view = inflater.inflate(R.layout.activity_today_orders, parent, false);
        if (attachToParent) {
            // A true attachToParent requires a non-null parent; with a null parent this call
            // throws NullPointerException.
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityTodayOrdersBinding bind(@NonNull View view) {
        // Holds the id currently being looked up, so that after an early break it still names the
        // view that was not found.
        int id;

        // Every child view is required; the first missing one is reported by its resource name.
        missingId: {
            // Lookups follow the alphabetical order of the fields. For example, if ordersEmpty and
            // sessionChips are both absent, the message names only ordersEmpty, and sessionChips
            // is reported on a later bind once ordersEmpty exists.
            id = R.id.categoryChips;
            // The generic return type is cast at this assignment, so a view with the right id but
            // the wrong class fails with ClassCastException, not with the missing-view message.
            LinearLayout categoryChips = ViewBindings.findChildViewById(view, id);
            if (categoryChips == null) {
                break missingId;
            }

            id = R.id.ordersAsOf;
            TextView ordersAsOf = ViewBindings.findChildViewById(view, id);
            if (ordersAsOf == null) {
                break missingId;
            }

            id = R.id.ordersEmpty;
            TextView ordersEmpty = ViewBindings.findChildViewById(view, id);
            if (ordersEmpty == null) {
                break missingId;
            }

            id = R.id.ordersFilterHint;
            TextView ordersFilterHint = ViewBindings.findChildViewById(view, id);
            if (ordersFilterHint == null) {
                break missingId;
            }

            id = R.id.ordersList;
            LinearLayout ordersList = ViewBindings.findChildViewById(view, id);
            if (ordersList == null) {
                break missingId;
            }

            id = R.id.ordersRefresh;
            SwipeRefreshLayout ordersRefresh = ViewBindings.findChildViewById(view, id);
            if (ordersRefresh == null) {
                break missingId;
            }

            id = R.id.ordersToolbar;
            MaterialToolbar ordersToolbar = ViewBindings.findChildViewById(view, id);
            if (ordersToolbar == null) {
                break missingId;
            }

            id = R.id.sessionChips;
            LinearLayout sessionChips = ViewBindings.findChildViewById(view, id);
            if (sessionChips == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeeded; the cast requires the layout's root
            // to be a LinearLayout and throws ClassCastException otherwise.
            return new ActivityTodayOrdersBinding((LinearLayout) view, categoryChips, ordersAsOf, ordersEmpty, ordersFilterHint, ordersList, ordersRefresh, ordersToolbar, sessionChips);
        }
        // Converts the numeric id into its full package:type/entry name for the message; an id
        // with no resource entry makes getResourceName throw Resources.NotFoundException instead.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
