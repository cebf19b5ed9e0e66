/*
 * Binds the fragment_profile layout: a SwipeRefreshLayout root holding a RecyclerView and a header
 * LinearLayout that contains an avatar image and three text views. The inflate overloads inflate
 * the layout without letting the inflater attach it, add it to the parent if asked, and then call
 * bind. bind requires every child to be present, in a fixed lookup order, and throws a
 * NullPointerException naming the first one that is absent. The cast root is used both as rootView
 * and as profileRefresh.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

/**
 * An instance exists only after every view listed below has been found, so none of its fields is
 * ever null.
 */
public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView profileGrid;

  @NonNull
  public final LinearLayout profileHero;

  /**
   * A view with this id that is not an ImageView fails at the assignment in bind with a
   * ClassCastException, not with the missing-view error.
   */
  @NonNull
  public final ImageView profileHeroAvatar;

  @NonNull
  public final TextView profileHeroIcon;

  @NonNull
  public final TextView profileHeroName;

  @NonNull
  public final TextView profileHeroSub;

  @NonNull
  public final SwipeRefreshLayout profileRefresh;

  /**
   * The arguments are stored in the order they are declared. The single call in bind must pass
   * them in that same order.
   */
  private FragmentProfileBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView profileGrid, @NonNull LinearLayout profileHero,
      @NonNull ImageView profileHeroAvatar, @NonNull TextView profileHeroIcon,
      @NonNull TextView profileHeroName, @NonNull TextView profileHeroSub,
      @NonNull SwipeRefreshLayout profileRefresh) {
    this.rootView = rootView;
    this.profileGrid = profileGrid;
    this.profileHero = profileHero;
    this.profileHeroAvatar = profileHeroAvatar;
    this.profileHeroIcon = profileHeroIcon;
    this.profileHeroName = profileHeroName;
    this.profileHeroSub = profileHeroSub;
    this.profileRefresh = profileRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating without a parent leaves the root's layout attributes unapplied until it is added to
   * a parent that creates LayoutParams.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the view is added to it by hand
   * after inflation.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks profileGrid, then profileHero and the views below it. The first absent view ends the
   * search, and any later absent views go unreported.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.profileGrid;
      RecyclerView profileGrid = ViewBindings.findChildViewById(rootView, id);
      if (profileGrid == null) {
        break missingId;
      }

      id = R.id.profileHero;
      LinearLayout profileHero = ViewBindings.findChildViewById(rootView, id);
      if (profileHero == null) {
        break missingId;
      }

      id = R.id.profileHeroAvatar;
      ImageView profileHeroAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileHeroAvatar == null) {
        break missingId;
      }

      id = R.id.profileHeroIcon;
      TextView profileHeroIcon = ViewBindings.findChildViewById(rootView, id);
      if (profileHeroIcon == null) {
        break missingId;
      }

      id = R.id.profileHeroName;
      TextView profileHeroName = ViewBindings.findChildViewById(rootView, id);
      if (profileHeroName == null) {
        break missingId;
      }

      id = R.id.profileHeroSub;
      TextView profileHeroSub = ViewBindings.findChildViewById(rootView, id);
      if (profileHeroSub == null) {
        break missingId;
      }

      // A non-SwipeRefreshLayout root throws a ClassCastException here, after all of the child
      // lookups have succeeded.
      SwipeRefreshLayout profileRefresh = (SwipeRefreshLayout) rootView;

      return new FragmentProfileBinding((SwipeRefreshLayout) rootView, profileGrid, profileHero,
          profileHeroAvatar, profileHeroIcon, profileHeroName, profileHeroSub, profileRefresh);
    }
    // getResourceName converts the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
