/*
 * Wraps the human-review detail layout and exposes its toolbar, title and kind texts, field
 * container, action row and approve and reject buttons as typed, non-null fields. Callers get an
 * instance from inflate, which builds the layout and can attach it to a parent, or from bind,
 * which works on a tree that is already inflated. Both paths end in bind, which either resolves
 * every child or throws. Each field is final and set once in the private constructor, so an
 * instance holds the same views for its whole life.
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

public final class ActivityHumanReviewDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts whatever view it receives to
   * LinearLayout, so a root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout hrActions;

  @NonNull
  public final MaterialButton hrApprove;

  @NonNull
  public final LinearLayout hrFields;

  @NonNull
  public final TextView hrKind;

  @NonNull
  public final MaterialButton hrReject;

  @NonNull
  public final TextView hrTitle;

  @NonNull
  public final MaterialToolbar hrToolbar;

  private ActivityHumanReviewDetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout hrActions, @NonNull MaterialButton hrApprove,
      @NonNull LinearLayout hrFields, @NonNull TextView hrKind, @NonNull MaterialButton hrReject,
      @NonNull TextView hrTitle, @NonNull MaterialToolbar hrToolbar) {
    this.rootView = rootView;
    this.hrActions = hrActions;
    this.hrApprove = hrApprove;
    this.hrFields = hrFields;
    this.hrKind = hrKind;
    this.hrReject = hrReject;
    this.hrTitle = hrTitle;
    this.hrToolbar = hrToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHumanReviewDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // The parent is null, so the root gets no layout parameters from a container and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHumanReviewDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot always false, because attaching at this step would make the
    // inflater return the parent instead of the layout's root. The parent only supplies layout
    // parameters, and addView below does the attaching. When attachToParent is true, parent must
    // not be null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_human_review_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHumanReviewDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported by id.
    int id;
    missingId: {
      id = R.id.hrActions;
      LinearLayout hrActions = ViewBindings.findChildViewById(rootView, id);
      if (hrActions == null) {
        break missingId;
      }

      id = R.id.hrApprove;
      MaterialButton hrApprove = ViewBindings.findChildViewById(rootView, id);
      if (hrApprove == null) {
        break missingId;
      }

      id = R.id.hrFields;
      LinearLayout hrFields = ViewBindings.findChildViewById(rootView, id);
      if (hrFields == null) {
        break missingId;
      }

      id = R.id.hrKind;
      TextView hrKind = ViewBindings.findChildViewById(rootView, id);
      if (hrKind == null) {
        break missingId;
      }

      id = R.id.hrReject;
      MaterialButton hrReject = ViewBindings.findChildViewById(rootView, id);
      if (hrReject == null) {
        break missingId;
      }

      id = R.id.hrTitle;
      TextView hrTitle = ViewBindings.findChildViewById(rootView, id);
      if (hrTitle == null) {
        break missingId;
      }

      id = R.id.hrToolbar;
      MaterialToolbar hrToolbar = ViewBindings.findChildViewById(rootView, id);
      if (hrToolbar == null) {
        break missingId;
      }

      // Reached only after all seven lookups found a view, and the root must be a LinearLayout for
      // the cast to succeed.
      return new ActivityHumanReviewDetailBinding((LinearLayout) rootView, hrActions, hrApprove,
          hrFields, hrKind, hrReject, hrTitle, hrToolbar);
    }
    // Reached only by a break, with id still holding the id that failed. If hrApprove and hrTitle
    // are both absent, the message names hrApprove, since it is checked first. The label and this
    // local can both be called missingId because Java keeps label names apart from variable names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
