/*
 * Gives typed access to the workflow-detail layout's views. The inflate overloads inflate the
 * layout and delegate to bind. bind resolves six descendants by id in a fixed order, three
 * LinearLayouts and three TextViews, and constructs the binding only if every one is found,
 * throwing otherwise. The fields are final and assigned once in the private constructor, so the
 * binding stays tied to the tree it was built from.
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
 * View binding for {@code R.layout.activity_workflow_detail}.
 */
public final class ActivityWorkflowDetailBinding implements ViewBinding {
    /**
     * Root of the inflated layout, handed out by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout wfDetailChrome;

    @NonNull
    public final LinearLayout wfDetailHead;

    @NonNull
    public final TextView wfDetailMeta;

    @NonNull
    public final LinearLayout wfDetailSteps;

    @NonNull
    public final TextView wfDetailSub;

    @NonNull
    public final TextView wfDetailTitle;

    /**
     * Private so that only bind creates instances, and it passes only views it has already checked
     * for null.
     */
    private ActivityWorkflowDetailBinding(@NonNull LinearLayout rootView,
                                          @NonNull LinearLayout wfDetailChrome,
                                          @NonNull LinearLayout wfDetailHead,
                                          @NonNull TextView wfDetailMeta,
                                          @NonNull LinearLayout wfDetailSteps,
                                          @NonNull TextView wfDetailSub,
                                          @NonNull TextView wfDetailTitle) {
        this.rootView = rootView;
        this.wfDetailChrome = wfDetailChrome;
        this.wfDetailHead = wfDetailHead;
        this.wfDetailMeta = wfDetailMeta;
        this.wfDetailSteps = wfDetailSteps;
        this.wfDetailSub = wfDetailSub;
        this.wfDetailTitle = wfDetailTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWorkflowDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent; the resulting root is detached and has no parent-generated
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWorkflowDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is fixed at false so inflate returns the layout root itself, and the
        // optional attach happens afterwards.
        View view = inflater.inflate(R.layout.activity_workflow_detail, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true; a null parent here throws
            // NullPointerException.
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityWorkflowDetailBinding bind(@NonNull View view) {
        // Remembers the id of the current lookup so the failure path can name it after the labeled
        // block is left.
        int id;

        // Every child view is required; the first missing one is reported by its resource name.
        missingId: {
            // Checks follow field order: wfDetailChrome, wfDetailHead, wfDetailMeta,
            // wfDetailSteps, wfDetailSub, wfDetailTitle. If wfDetailHead and wfDetailTitle were
            // both absent, the message would name wfDetailHead.
            id = R.id.wfDetailChrome;
            // findChildViewById searches the root's descendants; a match of another class fails
            // the implicit cast here with ClassCastException.
            LinearLayout wfDetailChrome = ViewBindings.findChildViewById(view, id);
            if (wfDetailChrome == null) {
                break missingId;
            }

            id = R.id.wfDetailHead;
            LinearLayout wfDetailHead = ViewBindings.findChildViewById(view, id);
            if (wfDetailHead == null) {
                break missingId;
            }

            id = R.id.wfDetailMeta;
            TextView wfDetailMeta = ViewBindings.findChildViewById(view, id);
            if (wfDetailMeta == null) {
                break missingId;
            }

            id = R.id.wfDetailSteps;
            LinearLayout wfDetailSteps = ViewBindings.findChildViewById(view, id);
            if (wfDetailSteps == null) {
                break missingId;
            }

            id = R.id.wfDetailSub;
            TextView wfDetailSub = ViewBindings.findChildViewById(view, id);
            if (wfDetailSub == null) {
                break missingId;
            }

            id = R.id.wfDetailTitle;
            TextView wfDetailTitle = ViewBindings.findChildViewById(view, id);
            if (wfDetailTitle == null) {
                break missingId;
            }

            // Only reached after all six lookups succeed; a root that is not a LinearLayout makes
            // this cast throw ClassCastException.
            return new ActivityWorkflowDetailBinding((LinearLayout) view, wfDetailChrome, wfDetailHead, wfDetailMeta, wfDetailSteps, wfDetailSub, wfDetailTitle);
        }
        // If the id lacks a resource entry, getResourceName throws Resources.NotFoundException
        // rather than producing the message.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
