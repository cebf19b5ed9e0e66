/*
 * Binds the notification_brand layout: each inflate overload creates the LinearLayout root and
 * hands it to bind, which finds the icon, text and title child views by ID and stores them with
 * the root. A missing child stops binding with a NullPointerException naming its ID, so a caller
 * never receives a binding with a null field.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

/**
 * View Binding Class - notification_brand
 */
public final class NotificationBrandBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView notifIcon;

    @NonNull
    public final TextView notifText;

    @NonNull
    public final TextView notifTitle;

    private NotificationBrandBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView notifIcon,
            @NonNull TextView notifText,
            @NonNull TextView notifTitle) {
        this.rootView = rootView;
        this.notifIcon = notifIcon;
        this.notifText = notifText;
        this.notifTitle = notifTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NotificationBrandBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NotificationBrandBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false so the new root, not the parent, is returned and bound; when attachToParent
        // is true the root is added by hand, which needs a non-null parent.
        View root = inflater.inflate(R.layout.notification_brand, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NotificationBrandBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up; a break leaves it at the first one not found, for example
        // notif_text when only the icon is present, and that ID goes into the error below.
        int id;
        missingId: {
            id = R.id.notif_icon;
            ImageView notifIcon = ViewBindings.findChildViewById(rootView, id);
            if (notifIcon == null) {
                break missingId;
            }

            id = R.id.notif_text;
            TextView notifText = ViewBindings.findChildViewById(rootView, id);
            if (notifText == null) {
                break missingId;
            }

            id = R.id.notif_title;
            TextView notifTitle = ViewBindings.findChildViewById(rootView, id);
            if (notifTitle == null) {
                break missingId;
            }

            // Runs only after all three lookups succeed; the cast throws a ClassCastException if
            // the root is not a LinearLayout.
            return new NotificationBrandBinding((LinearLayout) rootView, notifIcon, notifText, notifTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
