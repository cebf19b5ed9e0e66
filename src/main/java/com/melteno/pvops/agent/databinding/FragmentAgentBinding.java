/*
 * Gives typed access to the agent fragment layout, whose root is a FrameLayout rather than a
 * LinearLayout. The inflate overloads create the tree and pass its root to bind, which resolves
 * six descendants by id in a fixed order. bind constructs the binding only when every view is
 * found and throws otherwise. The final fields are assigned once, pairing the binding with a
 * single tree, and getRoot returns that tree's FrameLayout.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

/**
 * View binding for {@code R.layout.fragment_agent}.
 *
 * <p>Holds a WebView, a ProgressBar, and a hint block with two TextViews
 * plus a Reload button.
 */
public final class FragmentAgentBinding implements ViewBinding {
    /**
     * Top-level FrameLayout of the layout, returned by getRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final WebView webView;

    @NonNull
    public final LinearLayout webviewHint;

    @NonNull
    public final TextView webviewHintText;

    @NonNull
    public final TextView webviewHintTitle;

    @NonNull
    public final Button webviewReload;

    /**
     * Private so that bind is the only way to create instances, which keeps every field a non-null
     * view from the same tree.
     */
    private FragmentAgentBinding(@NonNull FrameLayout rootView,
                                 @NonNull ProgressBar progressBar,
                                 @NonNull WebView webView,
                                 @NonNull LinearLayout webviewHint,
                                 @NonNull TextView webviewHintText,
                                 @NonNull TextView webviewHintTitle,
                                 @NonNull Button webviewReload) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.webView = webView;
        this.webviewHint = webviewHint;
        this.webviewHintText = webviewHintText;
        this.webviewHintTitle = webviewHintTitle;
        this.webviewReload = webviewReload;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAgentBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is detached and gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAgentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns the layout root and not the parent, which is
        // the view bind expects.
        View root = inflater.inflate(R.layout.fragment_agent, parent, false);
        if (attachToParent) {
            // Callers that pass attachToParent true must also pass a non-null parent, or this
            // throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAgentBinding bind(@NonNull View rootView) {
        // Carries the id of the lookup in progress so the code after the block can report it.
        int id;
        // Every child view is required; the first missing one is reported by its resource name.
        missingId: {
            // Order is progressBar, webView, webviewHint, webviewHintText, webviewHintTitle,
            // webviewReload; if webView and webviewReload were both absent, only webView would be
            // reported.
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.webView;
            // A view with this id that is not a WebView fails the implicit generic cast with
            // ClassCastException instead of returning null.
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }
            id = R.id.webviewHint;
            LinearLayout webviewHint = ViewBindings.findChildViewById(rootView, id);
            if (webviewHint == null) {
                break missingId;
            }
            id = R.id.webviewHintText;
            TextView webviewHintText = ViewBindings.findChildViewById(rootView, id);
            if (webviewHintText == null) {
                break missingId;
            }
            id = R.id.webviewHintTitle;
            TextView webviewHintTitle = ViewBindings.findChildViewById(rootView, id);
            if (webviewHintTitle == null) {
                break missingId;
            }
            id = R.id.webviewReload;
            // The match must be a Button or a subclass of it; a plain TextView with this id would
            // fail the cast.
            Button webviewReload = ViewBindings.findChildViewById(rootView, id);
            if (webviewReload == null) {
                break missingId;
            }

            // Reached only when all six lookups succeed; the root must be a FrameLayout, and any
            // other root class throws ClassCastException here.
            return new FragmentAgentBinding((FrameLayout) rootView, progressBar, webView,
                    webviewHint, webviewHintText, webviewHintTitle, webviewReload);
        }
        // getResourceName throws Resources.NotFoundException for an id with no resource entry,
        // which replaces the missing-view message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
