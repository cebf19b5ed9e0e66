/*
 * Wraps the main screen layout and exposes its toolbar, view pager, bottom navigation, wallpaper
 * image, main column and the update banner with its title, body, progress bar, progress text and
 * two buttons as typed, non-null fields. An instance comes from inflate, which builds the layout
 * and can attach it to a parent, or from bind on a tree that is already inflated. Both paths end
 * in bind, which resolves all thirteen children before constructing the holder and throws on the
 * first one it cannot find. The fields are final and assigned once, so the referenced views never
 * change after construction.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.melteno.pvops.agent.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts its argument to FrameLayout, so
   * binding a tree with a root of another type throws a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final MaterialButton btnUpdateLater;

  @NonNull
  public final MaterialButton btnUpdateNow;

  @NonNull
  public final ImageView iosWallpaper;

  @NonNull
  public final LinearLayout mainColumn;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialCardView updateBanner;

  @NonNull
  public final LinearLayout updateBannerActions;

  @NonNull
  public final TextView updateBannerBody;

  @NonNull
  public final ProgressBar updateBannerProgress;

  @NonNull
  public final TextView updateBannerProgressText;

  @NonNull
  public final TextView updateBannerTitle;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private, so instances only come from bind, which guarantees that every argument has been found
   * and is not null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull MaterialButton btnUpdateLater,
      @NonNull MaterialButton btnUpdateNow, @NonNull ImageView iosWallpaper,
      @NonNull LinearLayout mainColumn, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialCardView updateBanner, @NonNull LinearLayout updateBannerActions,
      @NonNull TextView updateBannerBody, @NonNull ProgressBar updateBannerProgress,
      @NonNull TextView updateBannerProgressText, @NonNull TextView updateBannerTitle,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnUpdateLater = btnUpdateLater;
    this.btnUpdateNow = btnUpdateNow;
    this.iosWallpaper = iosWallpaper;
    this.mainColumn = mainColumn;
    this.toolbar = toolbar;
    this.updateBanner = updateBanner;
    this.updateBannerActions = updateBannerActions;
    this.updateBannerBody = updateBannerBody;
    this.updateBannerProgress = updateBannerProgress;
    this.updateBannerProgressText = updateBannerProgressText;
    this.updateBannerTitle = updateBannerTitle;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root gets no container layout
    // parameters and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root instead of the
    // parent. That root is what bind needs. The parent, when given, still supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaches by hand after inflation. Passing true with a null parent fails here with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported by id.
    int id;
    missingId: {
      // Lookups search beneath rootView by id, so the views are found at whatever depth they sit
      // in the layout. The order of these checks decides which id is reported when several are
      // absent.
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnUpdateLater;
      MaterialButton btnUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateLater == null) {
        break missingId;
      }

      id = R.id.btnUpdateNow;
      MaterialButton btnUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateNow == null) {
        break missingId;
      }

      id = R.id.iosWallpaper;
      ImageView iosWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (iosWallpaper == null) {
        break missingId;
      }

      id = R.id.mainColumn;
      LinearLayout mainColumn = ViewBindings.findChildViewById(rootView, id);
      if (mainColumn == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The banner-related views from here to updateBannerTitle are each looked up on their own
      // from rootView. The lookup does not go through the banner card.
      id = R.id.updateBanner;
      MaterialCardView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      id = R.id.updateBannerActions;
      LinearLayout updateBannerActions = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerActions == null) {
        break missingId;
      }

      id = R.id.updateBannerBody;
      TextView updateBannerBody = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerBody == null) {
        break missingId;
      }

      id = R.id.updateBannerProgress;
      ProgressBar updateBannerProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerProgress == null) {
        break missingId;
      }

      id = R.id.updateBannerProgressText;
      TextView updateBannerProgressText = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerProgressText == null) {
        break missingId;
      }

      id = R.id.updateBannerTitle;
      TextView updateBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerTitle == null) {
        break missingId;
      }

      // Last lookup. If only viewPager is absent, every earlier view has already been found and
      // the exception names viewPager.
      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. Each resolved view is handed to the
      // constructor in the same order as the fields.
      return new ActivityMainBinding((FrameLayout) rootView, bottomNav, btnUpdateLater, btnUpdateNow,
          iosWallpaper, mainColumn, toolbar, updateBanner, updateBannerActions, updateBannerBody,
          updateBannerProgress, updateBannerProgressText, updateBannerTitle, viewPager);
    }
    // id holds the id whose lookup failed. getResourceName turns it into the full resource name in
    // package:type/entry form, and that name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
