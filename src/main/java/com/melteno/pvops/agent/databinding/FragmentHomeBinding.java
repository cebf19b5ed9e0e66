/*
 * Builds and holds typed references to the views of the fragment_home layout so that callers can
 * reach them without looking each one up by id. Either inflate overload inflates the layout and
 * hands its root to bind. bind finds each child view by id, one after another, and stops at the
 * first one that is absent. If every lookup succeeds, bind passes the views to the private
 * constructor, so a binding exists only when all of its views were found. The root must be a
 * SwipeRefreshLayout, and it is stored both as the root and as homeRefresh.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.melteno.pvops.agent.R;

/**
 * Every public field is final and non-null, so callers can use any view straight away. No lookup
 * is repeated after bind, so each field keeps pointing at the view found when the binding was
 * made.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * This is the inflated layout root. It is the same object as homeRefresh, because bind passes
   * the one cast root view for both.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  /**
   * The cards from here down to featureWorkflowApprovals are found by id under the root. A view
   * with one of these ids that is not a MaterialCardView fails at its assignment in bind with a
   * ClassCastException.
   */
  @NonNull
  public final MaterialCardView cardEnvStatus;

  @NonNull
  public final MaterialCardView cardHumanReview;

  @NonNull
  public final MaterialCardView cardPendingHuman;

  @NonNull
  public final MaterialCardView cardStationAlarm;

  @NonNull
  public final MaterialCardView cardTodayOrders;

  @NonNull
  public final MaterialCardView featureConnect;

  @NonNull
  public final MaterialCardView featureHermes;

  @NonNull
  public final MaterialCardView featureHistoryStats;

  @NonNull
  public final MaterialCardView featureTodayOrders;

  @NonNull
  public final MaterialCardView featureWorkGroups;

  @NonNull
  public final MaterialCardView featureWorkflowApprovals;

  @NonNull
  public final TextView histActive;

  @NonNull
  public final TextView histApprovals;

  @NonNull
  public final TextView histCompleted;

  @NonNull
  public final TextView histOrders;

  @NonNull
  public final TextView homeAlarmHint;

  @NonNull
  public final TextView homeAsOfText;

  @NonNull
  public final TextView homeEnvHint;

  @NonNull
  public final TextView homeEnvPhase;

  @NonNull
  public final TextView homeEnvSummary;

  @NonNull
  public final TextView homeHistoryLabel;

  @NonNull
  public final LinearLayout homeHistorySection;

  @NonNull
  public final TextView homePendingHumanCount;

  @NonNull
  public final TextView homePendingHumanEmpty;

  @NonNull
  public final LinearLayout homePendingHumanHeader;

  @NonNull
  public final LinearLayout homePendingHumanList;

  /**
   * homeRefresh is not looked up by id. It is the root view itself, cast to SwipeRefreshLayout, so
   * it is always identical to getRoot().
   */
  @NonNull
  public final SwipeRefreshLayout homeRefresh;

  @NonNull
  public final TextView homeReviewCount;

  @NonNull
  public final TextView homeReviewEmpty;

  @NonNull
  public final LinearLayout homeReviewHeader;

  @NonNull
  public final LinearLayout homeReviewList;

  /**
   * homeScroll is found by id like the other child views, so it must sit below the
   * SwipeRefreshLayout root, not be the root.
   */
  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final TextView homeStatusText;

  @NonNull
  public final TextView homeWorkflowEmpty;

  @NonNull
  public final LinearLayout homeWorkflowList;

  @NonNull
  public final TextView statActive;

  @NonNull
  public final TextView statApprovals;

  @NonNull
  public final TextView statTodayDone;

  @NonNull
  public final TextView statTodayOrders;

  /**
   * The constructor is private, so bind is the only way in and every instance has passed all of
   * its null checks. The arguments are stored in the order they are declared, so the call in bind
   * must list the views in exactly that order.
   */
  private FragmentHomeBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialCardView cardEnvStatus, @NonNull MaterialCardView cardHumanReview,
      @NonNull MaterialCardView cardPendingHuman, @NonNull MaterialCardView cardStationAlarm,
      @NonNull MaterialCardView cardTodayOrders, @NonNull MaterialCardView featureConnect,
      @NonNull MaterialCardView featureHermes, @NonNull MaterialCardView featureHistoryStats,
      @NonNull MaterialCardView featureTodayOrders,
      @NonNull MaterialCardView featureWorkGroups,
      @NonNull MaterialCardView featureWorkflowApprovals, @NonNull TextView histActive,
      @NonNull TextView histApprovals, @NonNull TextView histCompleted, @NonNull TextView histOrders,
      @NonNull TextView homeAlarmHint, @NonNull TextView homeAsOfText,
      @NonNull TextView homeEnvHint, @NonNull TextView homeEnvPhase,
      @NonNull TextView homeEnvSummary, @NonNull TextView homeHistoryLabel,
      @NonNull LinearLayout homeHistorySection, @NonNull TextView homePendingHumanCount,
      @NonNull TextView homePendingHumanEmpty,
      @NonNull LinearLayout homePendingHumanHeader, @NonNull LinearLayout homePendingHumanList,
      @NonNull SwipeRefreshLayout homeRefresh, @NonNull TextView homeReviewCount,
      @NonNull TextView homeReviewEmpty, @NonNull LinearLayout homeReviewHeader,
      @NonNull LinearLayout homeReviewList, @NonNull ScrollView homeScroll,
      @NonNull TextView homeStatusText, @NonNull TextView homeWorkflowEmpty,
      @NonNull LinearLayout homeWorkflowList, @NonNull TextView statActive,
      @NonNull TextView statApprovals, @NonNull TextView statTodayDone,
      @NonNull TextView statTodayOrders) {
    this.rootView = rootView;
    this.cardEnvStatus = cardEnvStatus;
    this.cardHumanReview = cardHumanReview;
    this.cardPendingHuman = cardPendingHuman;
    this.cardStationAlarm = cardStationAlarm;
    this.cardTodayOrders = cardTodayOrders;
    this.featureConnect = featureConnect;
    this.featureHermes = featureHermes;
    this.featureHistoryStats = featureHistoryStats;
    this.featureTodayOrders = featureTodayOrders;
    this.featureWorkGroups = featureWorkGroups;
    this.featureWorkflowApprovals = featureWorkflowApprovals;
    this.histActive = histActive;
    this.histApprovals = histApprovals;
    this.histCompleted = histCompleted;
    this.histOrders = histOrders;
    this.homeAlarmHint = homeAlarmHint;
    this.homeAsOfText = homeAsOfText;
    this.homeEnvHint = homeEnvHint;
    this.homeEnvPhase = homeEnvPhase;
    this.homeEnvSummary = homeEnvSummary;
    this.homeHistoryLabel = homeHistoryLabel;
    this.homeHistorySection = homeHistorySection;
    this.homePendingHumanCount = homePendingHumanCount;
    this.homePendingHumanEmpty = homePendingHumanEmpty;
    this.homePendingHumanHeader = homePendingHumanHeader;
    this.homePendingHumanList = homePendingHumanList;
    this.homeRefresh = homeRefresh;
    this.homeReviewCount = homeReviewCount;
    this.homeReviewEmpty = homeReviewEmpty;
    this.homeReviewHeader = homeReviewHeader;
    this.homeReviewList = homeReviewList;
    this.homeScroll = homeScroll;
    this.homeStatusText = homeStatusText;
    this.homeWorkflowEmpty = homeWorkflowEmpty;
    this.homeWorkflowList = homeWorkflowList;
    this.statActive = statActive;
    this.statApprovals = statApprovals;
    this.statTodayDone = statTodayDone;
    this.statTodayOrders = statTodayOrders;
  }

  /**
   * Returns the SwipeRefreshLayout root. This is the view that ViewBinding users attach or
   * display, and it is also reachable as homeRefresh.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no LayoutParams to build from the root element's layout
   * attributes, so those attributes are not applied until a parent is supplied later.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, only supplies LayoutParams during inflation. Attaching is done here by
   * hand, so a true attachToParent requires a non-null parent.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view itself. That way it returns the
    // inflated root rather than the parent, and bind receives the layout root.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // The root is added with the LayoutParams the parent produced during inflation, so the size
      // attributes from the layout file are kept.
      parent.addView(root);
    }
    // Binding happens after any attach, so the lookups below search the subtree of the root
    // regardless of whether a parent was given.
    return bind(root);
  }

  /**
   * Checks every required child in a fixed order and reports only the first absent one. The root
   * must be a SwipeRefreshLayout, or the casts below throw a ClassCastException.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error below.
    int id;
    // The only normal exit from this block is the return at its end, so the code after the block
    // runs only after a break.
    missingId: {
      // The id is stored before each lookup so that, at a break, it still names the view that was
      // not found. For example, if cardEnvStatus is found but cardHumanReview is not, id holds
      // R.id.cardHumanReview when control leaves the block.
      id = R.id.cardEnvStatus;
      // findChildViewById is generic. The cast to MaterialCardView happens at this assignment, so
      // a view with the right id but the wrong class throws here instead of returning null.
      MaterialCardView cardEnvStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardEnvStatus == null) {
        break missingId;
      }

      id = R.id.cardHumanReview;
      MaterialCardView cardHumanReview = ViewBindings.findChildViewById(rootView, id);
      if (cardHumanReview == null) {
        break missingId;
      }

      id = R.id.cardPendingHuman;
      MaterialCardView cardPendingHuman = ViewBindings.findChildViewById(rootView, id);
      if (cardPendingHuman == null) {
        break missingId;
      }

      id = R.id.cardStationAlarm;
      MaterialCardView cardStationAlarm = ViewBindings.findChildViewById(rootView, id);
      if (cardStationAlarm == null) {
        break missingId;
      }

      id = R.id.cardTodayOrders;
      MaterialCardView cardTodayOrders = ViewBindings.findChildViewById(rootView, id);
      if (cardTodayOrders == null) {
        break missingId;
      }

      id = R.id.featureConnect;
      MaterialCardView featureConnect = ViewBindings.findChildViewById(rootView, id);
      if (featureConnect == null) {
        break missingId;
      }

      id = R.id.featureHermes;
      MaterialCardView featureHermes = ViewBindings.findChildViewById(rootView, id);
      if (featureHermes == null) {
        break missingId;
      }

      id = R.id.featureHistoryStats;
      MaterialCardView featureHistoryStats = ViewBindings.findChildViewById(rootView, id);
      if (featureHistoryStats == null) {
        break missingId;
      }

      id = R.id.featureTodayOrders;
      MaterialCardView featureTodayOrders = ViewBindings.findChildViewById(rootView, id);
      if (featureTodayOrders == null) {
        break missingId;
      }

      id = R.id.featureWorkGroups;
      MaterialCardView featureWorkGroups = ViewBindings.findChildViewById(rootView, id);
      if (featureWorkGroups == null) {
        break missingId;
      }

      id = R.id.featureWorkflowApprovals;
      MaterialCardView featureWorkflowApprovals = ViewBindings.findChildViewById(rootView, id);
      if (featureWorkflowApprovals == null) {
        break missingId;
      }

      id = R.id.histActive;
      TextView histActive = ViewBindings.findChildViewById(rootView, id);
      if (histActive == null) {
        break missingId;
      }

      id = R.id.histApprovals;
      TextView histApprovals = ViewBindings.findChildViewById(rootView, id);
      if (histApprovals == null) {
        break missingId;
      }

      id = R.id.histCompleted;
      TextView histCompleted = ViewBindings.findChildViewById(rootView, id);
      if (histCompleted == null) {
        break missingId;
      }

      id = R.id.histOrders;
      TextView histOrders = ViewBindings.findChildViewById(rootView, id);
      if (histOrders == null) {
        break missingId;
      }

      id = R.id.homeAlarmHint;
      TextView homeAlarmHint = ViewBindings.findChildViewById(rootView, id);
      if (homeAlarmHint == null) {
        break missingId;
      }

      id = R.id.homeAsOfText;
      TextView homeAsOfText = ViewBindings.findChildViewById(rootView, id);
      if (homeAsOfText == null) {
        break missingId;
      }

      id = R.id.homeEnvHint;
      TextView homeEnvHint = ViewBindings.findChildViewById(rootView, id);
      if (homeEnvHint == null) {
        break missingId;
      }

      id = R.id.homeEnvPhase;
      TextView homeEnvPhase = ViewBindings.findChildViewById(rootView, id);
      if (homeEnvPhase == null) {
        break missingId;
      }

      id = R.id.homeEnvSummary;
      TextView homeEnvSummary = ViewBindings.findChildViewById(rootView, id);
      if (homeEnvSummary == null) {
        break missingId;
      }

      id = R.id.homeHistoryLabel;
      TextView homeHistoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (homeHistoryLabel == null) {
        break missingId;
      }

      id = R.id.homeHistorySection;
      LinearLayout homeHistorySection = ViewBindings.findChildViewById(rootView, id);
      if (homeHistorySection == null) {
        break missingId;
      }

      id = R.id.homePendingHumanCount;
      TextView homePendingHumanCount = ViewBindings.findChildViewById(rootView, id);
      if (homePendingHumanCount == null) {
        break missingId;
      }

      id = R.id.homePendingHumanEmpty;
      TextView homePendingHumanEmpty = ViewBindings.findChildViewById(rootView, id);
      if (homePendingHumanEmpty == null) {
        break missingId;
      }

      id = R.id.homePendingHumanHeader;
      LinearLayout homePendingHumanHeader = ViewBindings.findChildViewById(rootView, id);
      if (homePendingHumanHeader == null) {
        break missingId;
      }

      id = R.id.homePendingHumanList;
      LinearLayout homePendingHumanList = ViewBindings.findChildViewById(rootView, id);
      if (homePendingHumanList == null) {
        break missingId;
      }

      // The root is taken by a cast instead of an id lookup because findChildViewById searches the
      // children of the root, not the root itself.
      SwipeRefreshLayout homeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.homeReviewCount;
      TextView homeReviewCount = ViewBindings.findChildViewById(rootView, id);
      if (homeReviewCount == null) {
        break missingId;
      }

      id = R.id.homeReviewEmpty;
      TextView homeReviewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (homeReviewEmpty == null) {
        break missingId;
      }

      id = R.id.homeReviewHeader;
      LinearLayout homeReviewHeader = ViewBindings.findChildViewById(rootView, id);
      if (homeReviewHeader == null) {
        break missingId;
      }

      id = R.id.homeReviewList;
      LinearLayout homeReviewList = ViewBindings.findChildViewById(rootView, id);
      if (homeReviewList == null) {
        break missingId;
      }

      id = R.id.homeScroll;
      ScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.homeStatusText;
      TextView homeStatusText = ViewBindings.findChildViewById(rootView, id);
      if (homeStatusText == null) {
        break missingId;
      }

      id = R.id.homeWorkflowEmpty;
      TextView homeWorkflowEmpty = ViewBindings.findChildViewById(rootView, id);
      if (homeWorkflowEmpty == null) {
        break missingId;
      }

      id = R.id.homeWorkflowList;
      LinearLayout homeWorkflowList = ViewBindings.findChildViewById(rootView, id);
      if (homeWorkflowList == null) {
        break missingId;
      }

      id = R.id.statActive;
      TextView statActive = ViewBindings.findChildViewById(rootView, id);
      if (statActive == null) {
        break missingId;
      }

      id = R.id.statApprovals;
      TextView statApprovals = ViewBindings.findChildViewById(rootView, id);
      if (statApprovals == null) {
        break missingId;
      }

      id = R.id.statTodayDone;
      TextView statTodayDone = ViewBindings.findChildViewById(rootView, id);
      if (statTodayDone == null) {
        break missingId;
      }

      id = R.id.statTodayOrders;
      TextView statTodayOrders = ViewBindings.findChildViewById(rootView, id);
      if (statTodayOrders == null) {
        break missingId;
      }

      // The root appears twice in this call, once as rootView and once as homeRefresh, so both
      // fields refer to the same view.
      return new FragmentHomeBinding((SwipeRefreshLayout) rootView, cardEnvStatus, cardHumanReview,
          cardPendingHuman, cardStationAlarm, cardTodayOrders, featureConnect, featureHermes,
          featureHistoryStats, featureTodayOrders, featureWorkGroups, featureWorkflowApprovals,
          histActive, histApprovals, histCompleted, histOrders, homeAlarmHint, homeAsOfText,
          homeEnvHint, homeEnvPhase, homeEnvSummary, homeHistoryLabel, homeHistorySection,
          homePendingHumanCount, homePendingHumanEmpty, homePendingHumanHeader, homePendingHumanList,
          homeRefresh, homeReviewCount, homeReviewEmpty, homeReviewHeader, homeReviewList, homeScroll,
          homeStatusText, homeWorkflowEmpty, homeWorkflowList, statActive, statApprovals,
          statTodayDone, statTodayOrders);
    }
    // getResourceName turns the failing numeric id into its full resource name, ending in
    // something like id/cardHumanReview, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null. An absent view always surfaces as this exception, carrying the
    // resource name of the first view not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
