/*
 * Binds the toolbar_check_update layout, a FrameLayout root holding a badge TextView and a label
 * TextView. inflate creates the root detached, adds it to the parent only when asked, then calls
 * bind. bind finds both TextViews by ID and throws a NullPointerException naming the first one
 * missing.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

/**
 * View Binding Class - toolbar_check_update
 */
public final class ToolbarCheckUpdateBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Looked up first in bind, so when both TextViews are absent the error names
     * toolbarUpdateBadge.
     */
    @NonNull
    public final TextView toolbarUpdateBadge;

    @NonNull
    public final TextView toolbarUpdateLabel;

    private ToolbarCheckUpdateBinding(@NonNull FrameLayout rootView,
            @NonNull TextView toolbarUpdateBadge,
            @NonNull TextView toolbarUpdateLabel) {
        this.rootView = rootView;
        this.toolbarUpdateBadge = toolbarUpdateBadge;
        this.toolbarUpdateLabel = toolbarUpdateLabel;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarCheckUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToolbarCheckUpdateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false so the call returns the new root instead of the parent; attaching happens
        // by hand below and then requires a non-null parent.
        View root = inflater.inflate(R.layout.toolbar_check_update, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarCheckUpdateBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this block with id still holding the missing view's ID, so
        // the code after it reports exactly that view.
        missingId: {
            id = R.id.toolbarUpdateBadge;
            TextView toolbarUpdateBadge = ViewBindings.findChildViewById(rootView, id);
            if (toolbarUpdateBadge == null) {
                break missingId;
            }

            id = R.id.toolbarUpdateLabel;
            TextView toolbarUpdateLabel = ViewBindings.findChildViewById(rootView, id);
            if (toolbarUpdateLabel == null) {
                break missingId;
            }

            // The cast throws a ClassCastException if the layout's root is not a FrameLayout.
            return new ToolbarCheckUpdateBinding((FrameLayout) rootView, toolbarUpdateBadge, toolbarUpdateLabel);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
