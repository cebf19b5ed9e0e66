/*
 * Binds the toolbar_conn_status layout, a LinearLayout root with a dot view and two TextViews.
 * inflate creates the root detached, adds it to the parent only when asked, then calls bind. bind
 * looks the three children up by ID in a fixed order and throws a NullPointerException naming the
 * first ID it cannot find.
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

import com.melteno.pvops.agent.R;

/**
 * View Binding Class - toolbar_conn_status
 */
public final class ToolbarConnStatusBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as a plain View, so a view of any class that carries this ID satisfies the lookup,
     * while the two TextView fields need views of that type.
     */
    @NonNull
    public final View toolbarConnDot;

    @NonNull
    public final TextView toolbarConnStatus;

    @NonNull
    public final TextView toolbarFresh;

    private ToolbarConnStatusBinding(@NonNull LinearLayout rootView,
            @NonNull View toolbarConnDot,
            @NonNull TextView toolbarConnStatus,
            @NonNull TextView toolbarFresh) {
        this.rootView = rootView;
        this.toolbarConnDot = toolbarConnDot;
        this.toolbarConnStatus = toolbarConnStatus;
        this.toolbarFresh = toolbarFresh;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarConnStatusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToolbarConnStatusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false so the new root, not the parent, is returned for binding; attaching is done
        // by hand and then requires a non-null parent.
        View root = inflater.inflate(R.layout.toolbar_conn_status, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarConnStatusBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so after a break it names the first view not found, for
        // example toolbarFresh when only the dot and the status text exist.
        missingId: {
            id = R.id.toolbarConnDot;
            View toolbarConnDot = ViewBindings.findChildViewById(rootView, id);
            if (toolbarConnDot == null) {
                break missingId;
            }

            id = R.id.toolbarConnStatus;
            TextView toolbarConnStatus = ViewBindings.findChildViewById(rootView, id);
            if (toolbarConnStatus == null) {
                break missingId;
            }

            id = R.id.toolbarFresh;
            TextView toolbarFresh = ViewBindings.findChildViewById(rootView, id);
            if (toolbarFresh == null) {
                break missingId;
            }

            // Runs only after all three lookups succeed; the cast throws a ClassCastException if
            // the root is not a LinearLayout.
            return new ToolbarConnStatusBinding((LinearLayout) rootView, toolbarConnDot, toolbarConnStatus,
                    toolbarFresh);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
