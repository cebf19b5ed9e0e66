/*
 * Binds the item_pv_chat_message layout by inflating it, or taking an already inflated root, and
 * exposing nine required child views as public final fields next to the LinearLayout root. Both
 * inflate overloads end in bind, so every instance is built by the same ID lookups. bind never
 * returns a partial binding: the first absent ID stops it with a NullPointerException that names
 * that ID.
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
 * View Binding Class - item_pv_chat_message
 */
public final class ItemPvChatMessageBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the given view to LinearLayout, so a root of any other type
     * fails there with a ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout attachments;

    @NonNull
    public final ImageView avatar;

    @NonNull
    public final LinearLayout bubble;

    @NonNull
    public final TextView content;

    @NonNull
    public final LinearLayout followUpBox;

    @NonNull
    public final LinearLayout followUpList;

    @NonNull
    public final LinearLayout row;

    @NonNull
    public final LinearLayout stack;

    @NonNull
    public final TextView timeBreak;

    /**
     * Private so that instances come only through bind, after each child view has been found.
     */
    private ItemPvChatMessageBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout attachments,
            @NonNull ImageView avatar,
            @NonNull LinearLayout bubble,
            @NonNull TextView content,
            @NonNull LinearLayout followUpBox,
            @NonNull LinearLayout followUpList,
            @NonNull LinearLayout row,
            @NonNull LinearLayout stack,
            @NonNull TextView timeBreak) {
        this.rootView = rootView;
        this.attachments = attachments;
        this.avatar = avatar;
        this.bubble = bubble;
        this.content = content;
        this.followUpBox = followUpBox;
        this.followUpList = followUpList;
        this.row = row;
        this.stack = stack;
        this.timeBreak = timeBreak;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPvChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPvChatMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false even when attaching, because with true the call would return the parent
        // instead of the new root that bind needs; the parent still supplies layout params.
        // Attaching by hand below means parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_pv_chat_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPvChatMessageBinding bind(@NonNull View rootView) {
        // Holds the ID being looked up, so after a break it still names the view that was not
        // found; for example, if attachments and avatar are found but bubble is not, id is
        // R.id.bubble when the message is built.
        int id;
        missingId: {
            id = R.id.attachments;
            // Searches the children of rootView for the ID and returns null when none matches,
            // which sends control out of the labeled block.
            LinearLayout attachments = ViewBindings.findChildViewById(rootView, id);
            if (attachments == null) {
                break missingId;
            }

            id = R.id.avatar;
            ImageView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.bubble;
            LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
            if (bubble == null) {
                break missingId;
            }

            id = R.id.content;
            TextView content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.followUpBox;
            LinearLayout followUpBox = ViewBindings.findChildViewById(rootView, id);
            if (followUpBox == null) {
                break missingId;
            }

            id = R.id.followUpList;
            LinearLayout followUpList = ViewBindings.findChildViewById(rootView, id);
            if (followUpList == null) {
                break missingId;
            }

            id = R.id.row;
            LinearLayout row = ViewBindings.findChildViewById(rootView, id);
            if (row == null) {
                break missingId;
            }

            id = R.id.stack;
            LinearLayout stack = ViewBindings.findChildViewById(rootView, id);
            if (stack == null) {
                break missingId;
            }

            id = R.id.time_break;
            TextView timeBreak = ViewBindings.findChildViewById(rootView, id);
            if (timeBreak == null) {
                break missingId;
            }

            // Reached only when all nine lookups succeeded; the order of the checks decides which
            // ID is reported when several are missing.
            return new ItemPvChatMessageBinding((LinearLayout) rootView, attachments, avatar, bubble, content,
                    followUpBox, followUpList, row, stack, timeBreak);
        }
        // Turns the integer ID into its resource name so the error message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
