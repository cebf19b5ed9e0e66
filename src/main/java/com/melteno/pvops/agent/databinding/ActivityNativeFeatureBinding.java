/*
 * Wraps the native-feature screen layout and exposes its back and overflow buttons, page title,
 * hint and ready texts, pull-to-refresh container, scroll view, content root and a loading overlay
 * with title, detail and retry views as typed, non-null fields. Instances come from inflate, which
 * builds the layout and can attach it to a parent, or from bind on a tree that is already
 * inflated. Either way bind resolves all twelve children before constructing and throws on the
 * first one missing. The fields are final and set once in the private constructor.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class ActivityNativeFeatureBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts its argument to LinearLayout, so a
   * root of another type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final SwipeRefreshLayout contentRefresh;

  @NonNull
  public final LinearLayout contentRoot;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final TextView loadDetail;

  @NonNull
  public final LinearLayout loadOverlay;

  @NonNull
  public final TextView loadTitle;

  @NonNull
  public final TextView pageHint;

  /**
   * Bound from the resource id page_overflow. The field name and the id differ in spelling, so a
   * search for either one alone will not find the other.
   */
  @NonNull
  public final ImageButton pageOverflow;

  @NonNull
  public final TextView pageReady;

  @NonNull
  public final TextView pageTitle;

  private ActivityNativeFeatureBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnRetry,
      @NonNull SwipeRefreshLayout contentRefresh, @NonNull LinearLayout contentRoot,
      @NonNull ScrollView contentScroll, @NonNull TextView loadDetail,
      @NonNull LinearLayout loadOverlay, @NonNull TextView loadTitle, @NonNull TextView pageHint,
      @NonNull ImageButton pageOverflow, @NonNull TextView pageReady, @NonNull TextView pageTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRetry = btnRetry;
    this.contentRefresh = contentRefresh;
    this.contentRoot = contentRoot;
    this.contentScroll = contentScroll;
    this.loadDetail = loadDetail;
    this.loadOverlay = loadOverlay;
    this.loadTitle = loadTitle;
    this.pageHint = pageHint;
    this.pageOverflow = pageOverflow;
    this.pageReady = pageReady;
    this.pageTitle = pageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNativeFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root stays detached and has no container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNativeFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout's root and not the parent. The
    // parent, if any, only provides layout parameters here.
    View root = inflater.inflate(R.layout.activity_native_feature, parent, false);
    // Manual attach. A true flag with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNativeFeatureBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported by id.
    int id;
    missingId: {
      // Children are searched for beneath rootView, in this order. With both btnBack and pageTitle
      // absent, the exception names btnBack.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.contentRefresh;
      SwipeRefreshLayout contentRefresh = ViewBindings.findChildViewById(rootView, id);
      if (contentRefresh == null) {
        break missingId;
      }

      id = R.id.contentRoot;
      LinearLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
      if (contentRoot == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.loadDetail;
      TextView loadDetail = ViewBindings.findChildViewById(rootView, id);
      if (loadDetail == null) {
        break missingId;
      }

      id = R.id.loadOverlay;
      LinearLayout loadOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadOverlay == null) {
        break missingId;
      }

      id = R.id.loadTitle;
      TextView loadTitle = ViewBindings.findChildViewById(rootView, id);
      if (loadTitle == null) {
        break missingId;
      }

      id = R.id.pageHint;
      TextView pageHint = ViewBindings.findChildViewById(rootView, id);
      if (pageHint == null) {
        break missingId;
      }

      // If this lookup fails, the message carries the resource name ending in page_overflow, not
      // pageOverflow.
      id = R.id.page_overflow;
      ImageButton pageOverflow = ViewBindings.findChildViewById(rootView, id);
      if (pageOverflow == null) {
        break missingId;
      }

      id = R.id.pageReady;
      TextView pageReady = ViewBindings.findChildViewById(rootView, id);
      if (pageReady == null) {
        break missingId;
      }

      id = R.id.pageTitle;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      // Reached only when all twelve views were found, and the root must be a LinearLayout for the
      // cast.
      return new ActivityNativeFeatureBinding((LinearLayout) rootView, btnBack, btnRetry,
          contentRefresh, contentRoot, contentScroll, loadDetail, loadOverlay, loadTitle, pageHint,
          pageOverflow, pageReady, pageTitle);
    }
    // id still holds the id that failed. It is turned into its full resource name
    // (package:type/entry) for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
