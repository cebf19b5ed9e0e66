/*
 * Wraps a layout whose root FrameLayout is itself the settings host and exposes it twice: as the
 * root and as settingsHost. inflate builds the layout, attaching it if asked, and passes the
 * result to bind. bind does no child lookup.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melteno.pvops.agent.R;

public final class ActivitySettingsHostBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout settingsHost;

  private ActivitySettingsHostBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout settingsHost) {
    this.rootView = rootView;
    this.settingsHost = settingsHost;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsHostBinding bind(@NonNull View rootView) {
    // An explicit check, so a null argument fails here with the message "rootView" even when the
    // caller ignored the annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the host, so settingsHost and rootView refer to the same FrameLayout. Any
    // other root type throws a ClassCastException here.
    FrameLayout settingsHost = (FrameLayout) rootView;

    return new ActivitySettingsHostBinding((FrameLayout) rootView, settingsHost);
  }
}
