/*
 * Binds the item_section_header layout, whose root is itself the only view, a TextView, so bind
 * does no child lookup and sectionTitle and the root are the same object.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melteno.pvops.agent.R;

/**
 * View Binding Class - item_section_header
 */
public final class ItemSectionHeaderBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView sectionTitle;

    private ItemSectionHeaderBinding(@NonNull TextView rootView,
            @NonNull TextView sectionTitle) {
        this.rootView = rootView;
        this.sectionTitle = sectionTitle;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching so the returned view is the new TextView rather than the
        // parent; attaching is done by hand below.
        View root = inflater.inflate(R.layout.item_section_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSectionHeaderBinding bind(@NonNull View rootView) {
        // Throws a NullPointerException named for the argument, because the annotation alone does
        // not stop null at run time.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // No ID is checked, so any TextView root is accepted; any other root type fails this cast
        // with a ClassCastException.
        TextView sectionTitle = (TextView) rootView;

        return new ItemSectionHeaderBinding((TextView) rootView, sectionTitle);
    }
}
