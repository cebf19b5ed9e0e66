/*
 * Binds the thirteen views of the automatic PDF screen layout to typed public fields. The inflate
 * overloads inflate R.layout.activity_auto_pdf_make and delegate to bind, which checks each id in
 * a fixed order. bind either returns one holder with every field set or throws naming the first
 * absent id. getRoot hands back the inflated LinearLayout, which is what an activity would pass to
 * setContentView.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class ActivityAutoPdfMakeBinding implements ViewBinding {
  /**
   * Set only by the constructor from the cast root, so getRoot returns the same object on every
   * call.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText aiInput;

  @NonNull
  public final ImageButton btnBack;

  /**
   * The type of each field must match the class the layout declares for that id. findChildViewById
   * is generic, so a view found with a different class throws ClassCastException at the assignment
   * in bind instead of being reported as missing.
   */
  @NonNull
  public final ImageView btnSendAi;

  @NonNull
  public final LinearLayout chatLog;

  @NonNull
  public final ScrollView chatScroll;

  @NonNull
  public final SwipeRefreshLayout contentRefresh;

  @NonNull
  public final LinearLayout contentRoot;

  @NonNull
  public final ScrollView contentScroll;

  /**
   * The field name is pageOverflow, but bind looks it up under R.id.page_overflow. Renaming the id
   * in the layout means changing that lookup, not this field.
   */
  @NonNull
  public final ImageButton pageOverflow;

  @NonNull
  public final TextView pageReady;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final LinearLayout pdfComposer;

  @NonNull
  public final LinearLayout suggestRow;

  /**
   * Private, with every argument already null-checked by bind, so the non-null annotations on the
   * public fields hold for any instance.
   */
  private ActivityAutoPdfMakeBinding(@NonNull LinearLayout rootView, @NonNull EditText aiInput,
      @NonNull ImageButton btnBack, @NonNull ImageView btnSendAi, @NonNull LinearLayout chatLog,
      @NonNull ScrollView chatScroll, @NonNull SwipeRefreshLayout contentRefresh,
      @NonNull LinearLayout contentRoot, @NonNull ScrollView contentScroll,
      @NonNull ImageButton pageOverflow, @NonNull TextView pageReady, @NonNull TextView pageTitle,
      @NonNull LinearLayout pdfComposer, @NonNull LinearLayout suggestRow) {
    this.rootView = rootView;
    this.aiInput = aiInput;
    this.btnBack = btnBack;
    this.btnSendAi = btnSendAi;
    this.chatLog = chatLog;
    this.chatScroll = chatScroll;
    this.contentRefresh = contentRefresh;
    this.contentRoot = contentRoot;
    this.contentScroll = contentScroll;
    this.pageOverflow = pageOverflow;
    this.pageReady = pageReady;
    this.pageTitle = pageTitle;
    this.pdfComposer = pdfComposer;
    this.suggestRow = suggestRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAutoPdfMakeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false; the root keeps default layout params until someone
    // adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAutoPdfMakeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout params, because attach is false; attaching is done
    // separately below. With attachToParent true and parent null, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_auto_pdf_make, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAutoPdfMakeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Thirteen lookups run in declaration order, and each failure breaks out at once. For example,
    // if contentRoot, the seventh, is absent, the six views after it are never searched, and the
    // thrown message names contentRoot whatever else is missing.
    missingId: {
      id = R.id.aiInput;
      EditText aiInput = ViewBindings.findChildViewById(rootView, id);
      if (aiInput == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSendAi;
      ImageView btnSendAi = ViewBindings.findChildViewById(rootView, id);
      if (btnSendAi == null) {
        break missingId;
      }

      id = R.id.chatLog;
      LinearLayout chatLog = ViewBindings.findChildViewById(rootView, id);
      if (chatLog == null) {
        break missingId;
      }

      id = R.id.chatScroll;
      ScrollView chatScroll = ViewBindings.findChildViewById(rootView, id);
      if (chatScroll == null) {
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

      id = R.id.pdfComposer;
      LinearLayout pdfComposer = ViewBindings.findChildViewById(rootView, id);
      if (pdfComposer == null) {
        break missingId;
      }

      id = R.id.suggestRow;
      LinearLayout suggestRow = ViewBindings.findChildViewById(rootView, id);
      if (suggestRow == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root that is not a LinearLayout fails with
      // ClassCastException rather than the missing-view message.
      return new ActivityAutoPdfMakeBinding((LinearLayout) rootView, aiInput, btnBack, btnSendAi,
          chatLog, chatScroll, contentRefresh, contentRoot, contentScroll, pageOverflow, pageReady,
          pageTitle, pdfComposer, suggestRow);
    }
    // id still holds the value assigned just before the failed check, so the message names that
    // view's resource, for example an entry ending in id/page_overflow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
