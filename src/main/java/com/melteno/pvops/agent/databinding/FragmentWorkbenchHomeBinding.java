/*
 * Gives typed access to the views of R.layout.fragment_workbench_home. inflate builds that layout
 * and passes its root to bind, which finds each required descendant by id in field order and hands
 * them all to the private constructor. The binding keeps one final reference per view: the card
 * LinearLayouts, TextViews that share the cards' prefixes, the login-chip views, the search
 * EditText with its two buttons, and a SwipeRefreshLayout. Only bind creates an instance, so a
 * returned binding always holds every view; a missing view ends in a NullPointerException that
 * names its id.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class FragmentWorkbenchHomeBinding implements ViewBinding {
  /**
   * Holds the view that bind received, cast to FrameLayout. getRoot returns it, and it is the same
   * object that workbenchRoot holds.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView alarmBadge;

  @NonNull
  public final TextView alarmSub;

  @NonNull
  public final TextView autoBadge;

  @NonNull
  public final TextView autoSub;

  @NonNull
  public final ImageButton btnClearSearch;

  /**
   * Typed as TextView, not Button, so only TextView methods are available without a cast. If the
   * layout element's type changes, this field, its constructor parameter and its lookup in bind
   * must change together, or the lookup will fail with a ClassCastException.
   */
  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final LinearLayout cardAlarm;

  @NonNull
  public final LinearLayout cardAuto;

  @NonNull
  public final LinearLayout cardHuman;

  @NonNull
  public final LinearLayout cardNotice;

  @NonNull
  public final LinearLayout cardProgress;

  @NonNull
  public final LinearLayout cardStatus;

  @NonNull
  public final LinearLayout cardTodos;

  @NonNull
  public final LinearLayout cardWorkflow;

  @NonNull
  public final TextView humanBadge;

  @NonNull
  public final TextView humanSub;

  @NonNull
  public final LinearLayout loginChipHyyw;

  @NonNull
  public final LinearLayout loginChipOps;

  @NonNull
  public final LinearLayout loginChipSky;

  @NonNull
  public final TextView loginHyywSub;

  @NonNull
  public final TextView loginOpsSub;

  @NonNull
  public final TextView loginSkySub;

  @NonNull
  public final LinearLayout loginStatusRow;

  @NonNull
  public final TextView noticeBadge;

  @NonNull
  public final TextView noticeSub;

  @NonNull
  public final TextView progressBadge;

  @NonNull
  public final TextView progressSub;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView statusFraction;

  @NonNull
  public final TextView statusSub;

  @NonNull
  public final TextView todosBadge;

  @NonNull
  public final TextView todosSub;

  @NonNull
  public final SwipeRefreshLayout workbenchRefresh;

  /**
   * Not looked up by id: bind sets it to the root itself. It therefore always equals rootView and
   * is the one field that can never cause the missing-view error.
   */
  @NonNull
  public final FrameLayout workbenchRoot;

  @NonNull
  public final TextView workflowBadge;

  @NonNull
  public final TextView workflowSub;

  /**
   * Private, so it runs only from bind after every lookup has succeeded. It stores its arguments
   * as given and checks nothing itself, so the non-null guarantee comes from bind's checks.
   */
  private FragmentWorkbenchHomeBinding(@NonNull FrameLayout rootView, @NonNull TextView alarmBadge,
      @NonNull TextView alarmSub, @NonNull TextView autoBadge, @NonNull TextView autoSub,
      @NonNull ImageButton btnClearSearch, @NonNull TextView btnSearch,
      @NonNull LinearLayout cardAlarm, @NonNull LinearLayout cardAuto,
      @NonNull LinearLayout cardHuman, @NonNull LinearLayout cardNotice,
      @NonNull LinearLayout cardProgress, @NonNull LinearLayout cardStatus,
      @NonNull LinearLayout cardTodos, @NonNull LinearLayout cardWorkflow,
      @NonNull TextView humanBadge, @NonNull TextView humanSub,
      @NonNull LinearLayout loginChipHyyw, @NonNull LinearLayout loginChipOps,
      @NonNull LinearLayout loginChipSky, @NonNull TextView loginHyywSub,
      @NonNull TextView loginOpsSub, @NonNull TextView loginSkySub,
      @NonNull LinearLayout loginStatusRow, @NonNull TextView noticeBadge,
      @NonNull TextView noticeSub, @NonNull TextView progressBadge, @NonNull TextView progressSub,
      @NonNull EditText searchInput, @NonNull TextView statusFraction,
      @NonNull TextView statusSub, @NonNull TextView todosBadge, @NonNull TextView todosSub,
      @NonNull SwipeRefreshLayout workbenchRefresh, @NonNull FrameLayout workbenchRoot,
      @NonNull TextView workflowBadge, @NonNull TextView workflowSub) {
    this.rootView = rootView;
    this.alarmBadge = alarmBadge;
    this.alarmSub = alarmSub;
    this.autoBadge = autoBadge;
    this.autoSub = autoSub;
    this.btnClearSearch = btnClearSearch;
    this.btnSearch = btnSearch;
    this.cardAlarm = cardAlarm;
    this.cardAuto = cardAuto;
    this.cardHuman = cardHuman;
    this.cardNotice = cardNotice;
    this.cardProgress = cardProgress;
    this.cardStatus = cardStatus;
    this.cardTodos = cardTodos;
    this.cardWorkflow = cardWorkflow;
    this.humanBadge = humanBadge;
    this.humanSub = humanSub;
    this.loginChipHyyw = loginChipHyyw;
    this.loginChipOps = loginChipOps;
    this.loginChipSky = loginChipSky;
    this.loginHyywSub = loginHyywSub;
    this.loginOpsSub = loginOpsSub;
    this.loginSkySub = loginSkySub;
    this.loginStatusRow = loginStatusRow;
    this.noticeBadge = noticeBadge;
    this.noticeSub = noticeSub;
    this.progressBadge = progressBadge;
    this.progressSub = progressSub;
    this.searchInput = searchInput;
    this.statusFraction = statusFraction;
    this.statusSub = statusSub;
    this.todosBadge = todosBadge;
    this.todosSub = todosSub;
    this.workbenchRefresh = workbenchRefresh;
    this.workbenchRoot = workbenchRoot;
    this.workflowBadge = workflowBadge;
    this.workflowSub = workflowSub;
  }

  /**
   * Returns the FrameLayout that bind received; when the binding came from inflate, that is the
   * freshly inflated layout root.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container and stays detached. The
   * caller must add getRoot() to a view group itself.
   */
  @NonNull
  public static FragmentWorkbenchHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it directly;
   * parent may be null only when attachToParent is false.
   */
  @NonNull
  public static FragmentWorkbenchHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here, even when the view will be attached, makes the inflater return the
    // inflated root rather than parent, and bind needs that root. A non-null parent still supplies
    // layout params for the root.
    View root = inflater.inflate(R.layout.fragment_workbench_home, parent, false);
    // Attaching happens after inflation and before bind, so the root is already inside parent when
    // the lookups run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view, returns on the first pass where all are found, and otherwise
   * throws. The root must be a FrameLayout: it is cast without an instanceof test, and only after
   * every lookup, so a missing view is reported before a wrong root type would raise
   * ClassCastException.
   */
  @NonNull
  public static FragmentWorkbenchHomeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // A break from any lookup leaves this block at once, and the code after it runs only through
    // such a break, because the block ends in a return. Example: if alarmBadge is found but
    // alarmSub is not, id still holds R.id.alarmSub at the break, and that id is reported.
    missingId: {
      id = R.id.alarmBadge;
      TextView alarmBadge = ViewBindings.findChildViewById(rootView, id);
      if (alarmBadge == null) {
        break missingId;
      }

      id = R.id.alarmSub;
      TextView alarmSub = ViewBindings.findChildViewById(rootView, id);
      if (alarmSub == null) {
        break missingId;
      }

      id = R.id.autoBadge;
      TextView autoBadge = ViewBindings.findChildViewById(rootView, id);
      if (autoBadge == null) {
        break missingId;
      }

      id = R.id.autoSub;
      TextView autoSub = ViewBindings.findChildViewById(rootView, id);
      if (autoSub == null) {
        break missingId;
      }

      id = R.id.btnClearSearch;
      ImageButton btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.cardAlarm;
      LinearLayout cardAlarm = ViewBindings.findChildViewById(rootView, id);
      if (cardAlarm == null) {
        break missingId;
      }

      id = R.id.cardAuto;
      LinearLayout cardAuto = ViewBindings.findChildViewById(rootView, id);
      if (cardAuto == null) {
        break missingId;
      }

      id = R.id.cardHuman;
      LinearLayout cardHuman = ViewBindings.findChildViewById(rootView, id);
      if (cardHuman == null) {
        break missingId;
      }

      id = R.id.cardNotice;
      LinearLayout cardNotice = ViewBindings.findChildViewById(rootView, id);
      if (cardNotice == null) {
        break missingId;
      }

      id = R.id.cardProgress;
      LinearLayout cardProgress = ViewBindings.findChildViewById(rootView, id);
      if (cardProgress == null) {
        break missingId;
      }

      id = R.id.cardStatus;
      LinearLayout cardStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }

      id = R.id.cardTodos;
      LinearLayout cardTodos = ViewBindings.findChildViewById(rootView, id);
      if (cardTodos == null) {
        break missingId;
      }

      id = R.id.cardWorkflow;
      LinearLayout cardWorkflow = ViewBindings.findChildViewById(rootView, id);
      if (cardWorkflow == null) {
        break missingId;
      }

      id = R.id.humanBadge;
      TextView humanBadge = ViewBindings.findChildViewById(rootView, id);
      if (humanBadge == null) {
        break missingId;
      }

      id = R.id.humanSub;
      TextView humanSub = ViewBindings.findChildViewById(rootView, id);
      if (humanSub == null) {
        break missingId;
      }

      id = R.id.loginChipHyyw;
      LinearLayout loginChipHyyw = ViewBindings.findChildViewById(rootView, id);
      if (loginChipHyyw == null) {
        break missingId;
      }

      id = R.id.loginChipOps;
      LinearLayout loginChipOps = ViewBindings.findChildViewById(rootView, id);
      if (loginChipOps == null) {
        break missingId;
      }

      id = R.id.loginChipSky;
      LinearLayout loginChipSky = ViewBindings.findChildViewById(rootView, id);
      if (loginChipSky == null) {
        break missingId;
      }

      id = R.id.loginHyywSub;
      TextView loginHyywSub = ViewBindings.findChildViewById(rootView, id);
      if (loginHyywSub == null) {
        break missingId;
      }

      id = R.id.loginOpsSub;
      TextView loginOpsSub = ViewBindings.findChildViewById(rootView, id);
      if (loginOpsSub == null) {
        break missingId;
      }

      id = R.id.loginSkySub;
      TextView loginSkySub = ViewBindings.findChildViewById(rootView, id);
      if (loginSkySub == null) {
        break missingId;
      }

      id = R.id.loginStatusRow;
      LinearLayout loginStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (loginStatusRow == null) {
        break missingId;
      }

      id = R.id.noticeBadge;
      TextView noticeBadge = ViewBindings.findChildViewById(rootView, id);
      if (noticeBadge == null) {
        break missingId;
      }

      id = R.id.noticeSub;
      TextView noticeSub = ViewBindings.findChildViewById(rootView, id);
      if (noticeSub == null) {
        break missingId;
      }

      id = R.id.progressBadge;
      TextView progressBadge = ViewBindings.findChildViewById(rootView, id);
      if (progressBadge == null) {
        break missingId;
      }

      id = R.id.progressSub;
      TextView progressSub = ViewBindings.findChildViewById(rootView, id);
      if (progressSub == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.statusFraction;
      TextView statusFraction = ViewBindings.findChildViewById(rootView, id);
      if (statusFraction == null) {
        break missingId;
      }

      id = R.id.statusSub;
      TextView statusSub = ViewBindings.findChildViewById(rootView, id);
      if (statusSub == null) {
        break missingId;
      }

      id = R.id.todosBadge;
      TextView todosBadge = ViewBindings.findChildViewById(rootView, id);
      if (todosBadge == null) {
        break missingId;
      }

      id = R.id.todosSub;
      TextView todosSub = ViewBindings.findChildViewById(rootView, id);
      if (todosSub == null) {
        break missingId;
      }

      id = R.id.workbenchRefresh;
      SwipeRefreshLayout workbenchRefresh = ViewBindings.findChildViewById(rootView, id);
      if (workbenchRefresh == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by lookup, and id is not updated here. If a later
      // lookup fails, the reported id is still that of a view that was searched for.
      FrameLayout workbenchRoot = (FrameLayout) rootView;

      id = R.id.workflowBadge;
      TextView workflowBadge = ViewBindings.findChildViewById(rootView, id);
      if (workflowBadge == null) {
        break missingId;
      }

      id = R.id.workflowSub;
      TextView workflowSub = ViewBindings.findChildViewById(rootView, id);
      if (workflowSub == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list exactly. Many neighbouring
      // parameters share the type TextView or LinearLayout, so a swap would still compile while
      // binding views to the wrong fields.
      return new FragmentWorkbenchHomeBinding((FrameLayout) rootView, alarmBadge, alarmSub,
          autoBadge, autoSub, btnClearSearch, btnSearch, cardAlarm, cardAuto, cardHuman,
          cardNotice, cardProgress, cardStatus, cardTodos, cardWorkflow, humanBadge, humanSub,
          loginChipHyyw, loginChipOps, loginChipSky, loginHyywSub, loginOpsSub, loginSkySub,
          loginStatusRow, noticeBadge, noticeSub, progressBadge, progressSub, searchInput,
          statusFraction, statusSub, todosBadge, todosSub, workbenchRefresh, workbenchRoot,
          workflowBadge, workflowSub);
    }
    // id here always holds the R.id value whose lookup just returned null. getResourceName turns
    // that number into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps the @NonNull promise on bind. The message ends
    // with the resource name of the first view found missing in field order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
