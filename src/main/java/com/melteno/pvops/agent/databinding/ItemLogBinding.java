/*
 * Gives typed access to one log row in R.layout.item_log. inflate builds the tree, bind finds the
 * body, result and time TextViews beneath its root, and the private constructor stores them with
 * the root. Unlike the tile bindings, the root here is a LinearLayout, so getRoot returns that
 * type. A row missing any of the three views fails in bind with a NullPointerException naming the
 * first missing id.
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

public final class ItemLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView logBody;

  @NonNull
  public final TextView logResult;

  @NonNull
  public final TextView logTime;

  private ItemLogBinding(@NonNull LinearLayout rootView, @NonNull TextView logBody,
      @NonNull TextView logResult, @NonNull TextView logTime) {
    this.rootView = rootView;
    this.logBody = logBody;
    this.logResult = logResult;
    this.logTime = logTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks logBody, then logResult, then logTime. If the first two are found but logTime is not,
   * id holds R.id.logTime at the break, and its resource name ends the message.
   */
  @NonNull
  public static ItemLogBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.logBody;
      TextView logBody = ViewBindings.findChildViewById(rootView, id);
      if (logBody == null) {
        break missingId;
      }

      id = R.id.logResult;
      TextView logResult = ViewBindings.findChildViewById(rootView, id);
      if (logResult == null) {
        break missingId;
      }

      id = R.id.logTime;
      TextView logTime = ViewBindings.findChildViewById(rootView, id);
      if (logTime == null) {
        break missingId;
      }

      // Cast only after all three lookups pass; a root that is not a LinearLayout raises
      // ClassCastException here rather than the missing-view error.
      return new ItemLogBinding((LinearLayout) rootView, logBody, logResult, logTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
