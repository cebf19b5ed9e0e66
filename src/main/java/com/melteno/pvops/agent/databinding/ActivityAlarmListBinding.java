/*
 * Binds the views of the alarm list screen layout to typed fields so callers need no per-view
 * lookups. Either inflate overload inflates R.layout.activity_alarm_list and passes the result to
 * bind. bind finds seven descendants by id and stops at the first absent one; otherwise it builds
 * one immutable holder whose getRoot returns the inflated LinearLayout. bind can also be used
 * alone on a view inflated elsewhere.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.melteno.pvops.agent.R;

public final class ActivityAlarmListBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to that class; a root of another class fails
   * with ClassCastException, but only after all seven lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView alarmEmpty;

  @NonNull
  public final LinearLayout alarmFilters;

  @NonNull
  public final LinearLayout alarmList;

  @NonNull
  public final SwipeRefreshLayout alarmRefresh;

  @NonNull
  public final EditText alarmSearch;

  @NonNull
  public final TextView alarmSearchGo;

  @NonNull
  public final MaterialToolbar alarmToolbar;

  private ActivityAlarmListBinding(@NonNull LinearLayout rootView, @NonNull TextView alarmEmpty,
      @NonNull LinearLayout alarmFilters, @NonNull LinearLayout alarmList,
      @NonNull SwipeRefreshLayout alarmRefresh, @NonNull EditText alarmSearch,
      @NonNull TextView alarmSearchGo, @NonNull MaterialToolbar alarmToolbar) {
    this.rootView = rootView;
    this.alarmEmpty = alarmEmpty;
    this.alarmFilters = alarmFilters;
    this.alarmList = alarmList;
    this.alarmRefresh = alarmRefresh;
    this.alarmSearch = alarmSearch;
    this.alarmSearchGo = alarmSearchGo;
    this.alarmToolbar = alarmToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlarmListBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater only uses parent to build layout params and
    // addView does the attaching. A true attachToParent therefore needs a non-null parent, or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_alarm_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run on root rather than parent, so views already in parent can never satisfy an id.
    return bind(root);
  }

  @NonNull
  public static ActivityAlarmListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The check order decides which id is reported. If alarmSearch, the fifth lookup, is absent,
    // alarmSearchGo and alarmToolbar are never searched, and the message names alarmSearch even if
    // they are missing too.
    missingId: {
      id = R.id.alarmEmpty;
      TextView alarmEmpty = ViewBindings.findChildViewById(rootView, id);
      if (alarmEmpty == null) {
        break missingId;
      }

      id = R.id.alarmFilters;
      LinearLayout alarmFilters = ViewBindings.findChildViewById(rootView, id);
      if (alarmFilters == null) {
        break missingId;
      }

      id = R.id.alarmList;
      LinearLayout alarmList = ViewBindings.findChildViewById(rootView, id);
      if (alarmList == null) {
        break missingId;
      }

      id = R.id.alarmRefresh;
      SwipeRefreshLayout alarmRefresh = ViewBindings.findChildViewById(rootView, id);
      if (alarmRefresh == null) {
        break missingId;
      }

      id = R.id.alarmSearch;
      EditText alarmSearch = ViewBindings.findChildViewById(rootView, id);
      if (alarmSearch == null) {
        break missingId;
      }

      id = R.id.alarmSearchGo;
      TextView alarmSearchGo = ViewBindings.findChildViewById(rootView, id);
      if (alarmSearchGo == null) {
        break missingId;
      }

      id = R.id.alarmToolbar;
      MaterialToolbar alarmToolbar = ViewBindings.findChildViewById(rootView, id);
      if (alarmToolbar == null) {
        break missingId;
      }

      return new ActivityAlarmListBinding((LinearLayout) rootView, alarmEmpty, alarmFilters,
          alarmList, alarmRefresh, alarmSearch, alarmSearchGo, alarmToolbar);
    }
    // Reached only through a break, so id holds the failing lookup; getResourceName gives a
    // package:type/entry name, such as one ending in id/alarmFilters.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
