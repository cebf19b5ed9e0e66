/*
 * Binds the chat search screen layout to nine typed fields: the query box, its go button, result
 * and home containers, and a horizontally scrolling row of kind buttons. Both inflate overloads
 * inflate R.layout.activity_chat_find and then call bind. bind looks each id up under the root and
 * either returns a fully populated holder or throws with the name of the first id it could not
 * find. Nothing is mutated after construction.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class ActivityChatFindBinding implements ViewBinding {
  /**
   * Returned unchanged by getRoot; it comes from the view given to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText findQuery;

  @NonNull
  public final LinearLayout findResults;

  @NonNull
  public final TextView findSearchGo;

  @NonNull
  public final LinearLayout findTop;

  @NonNull
  public final LinearLayout homeGrid;

  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final LinearLayout kindButtons;

  /**
   * A HorizontalScrollView, unlike homeScroll and resultScroll, so the layout must declare kindRow
   * with that class or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final HorizontalScrollView kindRow;

  @NonNull
  public final ScrollView resultScroll;

  /**
   * Private, so instances come only from bind, after all nine views have been found.
   */
  private ActivityChatFindBinding(@NonNull LinearLayout rootView, @NonNull EditText findQuery,
      @NonNull LinearLayout findResults, @NonNull TextView findSearchGo,
      @NonNull LinearLayout findTop, @NonNull LinearLayout homeGrid, @NonNull ScrollView homeScroll,
      @NonNull LinearLayout kindButtons, @NonNull HorizontalScrollView kindRow,
      @NonNull ScrollView resultScroll) {
    this.rootView = rootView;
    this.findQuery = findQuery;
    this.findResults = findResults;
    this.findSearchGo = findSearchGo;
    this.findTop = findTop;
    this.homeGrid = homeGrid;
    this.homeScroll = homeScroll;
    this.kindButtons = kindButtons;
    this.kindRow = kindRow;
    this.resultScroll = resultScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatFindBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false); the result is unattached and has no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatFindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, even when attachToParent is true; the parent only shapes
    // the layout params. The explicit addView below needs parent to be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_chat_find, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatFindBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups follow field order, and each one can end the block. With homeGrid missing,
    // homeScroll, kindButtons, kindRow and resultScroll are skipped, and the exception reports
    // homeGrid.
    missingId: {
      id = R.id.findQuery;
      EditText findQuery = ViewBindings.findChildViewById(rootView, id);
      if (findQuery == null) {
        break missingId;
      }

      id = R.id.findResults;
      LinearLayout findResults = ViewBindings.findChildViewById(rootView, id);
      if (findResults == null) {
        break missingId;
      }

      id = R.id.findSearchGo;
      TextView findSearchGo = ViewBindings.findChildViewById(rootView, id);
      if (findSearchGo == null) {
        break missingId;
      }

      id = R.id.findTop;
      LinearLayout findTop = ViewBindings.findChildViewById(rootView, id);
      if (findTop == null) {
        break missingId;
      }

      id = R.id.homeGrid;
      LinearLayout homeGrid = ViewBindings.findChildViewById(rootView, id);
      if (homeGrid == null) {
        break missingId;
      }

      id = R.id.homeScroll;
      ScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.kindButtons;
      LinearLayout kindButtons = ViewBindings.findChildViewById(rootView, id);
      if (kindButtons == null) {
        break missingId;
      }

      id = R.id.kindRow;
      HorizontalScrollView kindRow = ViewBindings.findChildViewById(rootView, id);
      if (kindRow == null) {
        break missingId;
      }

      id = R.id.resultScroll;
      ScrollView resultScroll = ViewBindings.findChildViewById(rootView, id);
      if (resultScroll == null) {
        break missingId;
      }

      // Runs only when all nine lookups returned views; the root cast is the last thing that can
      // fail.
      return new ActivityChatFindBinding((LinearLayout) rootView, findQuery, findResults,
          findSearchGo, findTop, homeGrid, homeScroll, kindButtons, kindRow, resultScroll);
    }
    // id was assigned just before the failed check, so it names the missing view. getResourceName
    // turns it into a readable package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
