/*
 * Wraps the notification detail layout and exposes its toolbar, title, time and body texts, a
 * recent-items container and a go button as typed, non-null fields. Callers use inflate to build
 * the layout, and optionally attach it, or bind for a tree that already exists. Both reach bind,
 * which resolves all six children before constructing the holder and throws if any is missing.
 * Every field is final and assigned once.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.melteno.pvops.agent.R;

public final class ActivityNotificationDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts its argument to LinearLayout, so a
   * root of another type throws a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ndBody;

  @NonNull
  public final MaterialButton ndGo;

  @NonNull
  public final LinearLayout ndRecent;

  @NonNull
  public final TextView ndTime;

  @NonNull
  public final TextView ndTitle;

  @NonNull
  public final MaterialToolbar ndToolbar;

  private ActivityNotificationDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView ndBody,
      @NonNull MaterialButton ndGo, @NonNull LinearLayout ndRecent, @NonNull TextView ndTime,
      @NonNull TextView ndTitle, @NonNull MaterialToolbar ndToolbar) {
    this.rootView = rootView;
    this.ndBody = ndBody;
    this.ndGo = ndGo;
    this.ndRecent = ndRecent;
    this.ndTime = ndTime;
    this.ndTitle = ndTitle;
    this.ndToolbar = ndToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotificationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the root is returned detached and without container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotificationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the layout's own root and not the parent. The parent
    // only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_notification_detail, parent, false);
    // Attached by hand after inflating. A true flag with a null parent fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotificationDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported by id.
    int id;
    missingId: {
      // Views are searched for beneath rootView in this order. If ndBody and ndToolbar are both
      // absent, the exception reports ndBody.
      id = R.id.ndBody;
      TextView ndBody = ViewBindings.findChildViewById(rootView, id);
      if (ndBody == null) {
        break missingId;
      }

      id = R.id.ndGo;
      MaterialButton ndGo = ViewBindings.findChildViewById(rootView, id);
      if (ndGo == null) {
        break missingId;
      }

      id = R.id.ndRecent;
      LinearLayout ndRecent = ViewBindings.findChildViewById(rootView, id);
      if (ndRecent == null) {
        break missingId;
      }

      id = R.id.ndTime;
      TextView ndTime = ViewBindings.findChildViewById(rootView, id);
      if (ndTime == null) {
        break missingId;
      }

      id = R.id.ndTitle;
      TextView ndTitle = ViewBindings.findChildViewById(rootView, id);
      if (ndTitle == null) {
        break missingId;
      }

      id = R.id.ndToolbar;
      MaterialToolbar ndToolbar = ViewBindings.findChildViewById(rootView, id);
      if (ndToolbar == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded.
      return new ActivityNotificationDetailBinding((LinearLayout) rootView, ndBody, ndGo, ndRecent,
          ndTime, ndTitle, ndToolbar);
    }
    // id holds the id that failed, and its full resource name becomes part of the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
