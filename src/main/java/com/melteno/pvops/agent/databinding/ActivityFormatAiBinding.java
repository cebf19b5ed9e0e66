/*
 * Holds typed references to the thirty-six child views of the activity_format_ai layout, whose
 * root is a FrameLayout. The two inflate overloads build the tree from R.layout.activity_format_ai
 * and pass its root to bind. bind looks up every id in a fixed order and hands the results to the
 * private constructor; callers with an existing tree call bind directly. Nothing is mutable after
 * construction, and the first id that cannot be found stops the process with a
 * NullPointerException naming it, so a binding either has all its views or is never created.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

/**
 * Only references are stored. Showing or hiding the overlays, filling the preview views or wiring
 * clicks is left to whoever owns the binding, since no method here touches view state.
 */
public final class ActivityFormatAiBinding implements ViewBinding {
  /**
   * Private; getRoot exposes it typed as FrameLayout, narrowing ViewBinding's View return so
   * callers can use FrameLayout methods without a cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as TextView, not a button class, and the lookup casts to this declared type, so the
   * layout entry must be a TextView or subclass or bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnConfirmExport;

  @NonNull
  public final TextView btnExportGo;

  @NonNull
  public final TextView btnExportWechat;

  @NonNull
  public final TextView btnHelp;

  @NonNull
  public final TextView btnPick;

  @NonNull
  public final TextView btnRetry;

  /**
   * Unlike the other btn fields, this one is an ImageView; changing its view type in the layout
   * needs a matching change here, in the constructor and in bind.
   */
  @NonNull
  public final ImageView btnSend;

  @NonNull
  public final TextView btnShoot;

  @NonNull
  public final TextView btnSkipGuide;

  @NonNull
  public final LinearLayout composer;

  @NonNull
  public final LinearLayout confirmBar;

  @NonNull
  public final LinearLayout dialogBar;

  /**
   * The three overlay fields are FrameLayouts held directly, so callers can toggle them without
   * looking them up again.
   */
  @NonNull
  public final FrameLayout exportOverlay;

  @NonNull
  public final TextView exportTitle;

  @NonNull
  public final TextView guideBody;

  @NonNull
  public final LinearLayout guideCard;

  @NonNull
  public final TextView guideCounter;

  @NonNull
  public final FrameLayout guideOverlay;

  @NonNull
  public final TextView helpBody;

  @NonNull
  public final FrameLayout helpOverlay;

  /**
   * A plain EditText, unlike the TextInputEditText fields of ActivityConnectBinding; code sharing
   * input handling between the two bindings must rely only on EditText methods.
   */
  @NonNull
  public final EditText inputNeed;

  @NonNull
  public final TextView optOriginal;

  @NonNull
  public final TextView optPdf;

  @NonNull
  public final TextView phaseLabel;

  @NonNull
  public final LinearLayout planBox;

  @NonNull
  public final LinearLayout previewBody;

  @NonNull
  public final TextView previewCaption;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final LinearLayout previewPages;

  /**
   * A nested ScrollView inside the FrameLayout root; it is found like any other child and is
   * distinct from rootView.
   */
  @NonNull
  public final ScrollView previewScroll;

  @NonNull
  public final TextView previewText;

  @NonNull
  public final TextView previewTitle;

  @NonNull
  public final LinearLayout statusOverlay;

  @NonNull
  public final TextView statusText;

  /**
   * Last field and last lookup in bind; the field order, constructor parameters and lookup
   * sequence are kept aligned so that each argument reaches the field of the same name.
   */
  @NonNull
  public final LinearLayout zipList;

  /**
   * Private, so bind is the only way to build an instance. With thirty-seven parameters, many of
   * them TextView, a misordered argument at the call in bind would still compile and bind the
   * wrong view to a field.
   */
  private ActivityFormatAiBinding(@NonNull FrameLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnConfirmExport, @NonNull TextView btnExportGo,
      @NonNull TextView btnExportWechat, @NonNull TextView btnHelp, @NonNull TextView btnPick,
      @NonNull TextView btnRetry, @NonNull ImageView btnSend, @NonNull TextView btnShoot,
      @NonNull TextView btnSkipGuide, @NonNull LinearLayout composer,
      @NonNull LinearLayout confirmBar, @NonNull LinearLayout dialogBar,
      @NonNull FrameLayout exportOverlay, @NonNull TextView exportTitle,
      @NonNull TextView guideBody, @NonNull LinearLayout guideCard,
      @NonNull TextView guideCounter, @NonNull FrameLayout guideOverlay,
      @NonNull TextView helpBody, @NonNull FrameLayout helpOverlay,
      @NonNull EditText inputNeed, @NonNull TextView optOriginal, @NonNull TextView optPdf,
      @NonNull TextView phaseLabel, @NonNull LinearLayout planBox,
      @NonNull LinearLayout previewBody, @NonNull TextView previewCaption,
      @NonNull ImageView previewImage, @NonNull LinearLayout previewPages,
      @NonNull ScrollView previewScroll, @NonNull TextView previewText,
      @NonNull TextView previewTitle, @NonNull LinearLayout statusOverlay,
      @NonNull TextView statusText, @NonNull LinearLayout zipList) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirmExport = btnConfirmExport;
    this.btnExportGo = btnExportGo;
    this.btnExportWechat = btnExportWechat;
    this.btnHelp = btnHelp;
    this.btnPick = btnPick;
    this.btnRetry = btnRetry;
    this.btnSend = btnSend;
    this.btnShoot = btnShoot;
    this.btnSkipGuide = btnSkipGuide;
    this.composer = composer;
    this.confirmBar = confirmBar;
    this.dialogBar = dialogBar;
    this.exportOverlay = exportOverlay;
    this.exportTitle = exportTitle;
    this.guideBody = guideBody;
    this.guideCard = guideCard;
    this.guideCounter = guideCounter;
    this.guideOverlay = guideOverlay;
    this.helpBody = helpBody;
    this.helpOverlay = helpOverlay;
    this.inputNeed = inputNeed;
    this.optOriginal = optOriginal;
    this.optPdf = optPdf;
    this.phaseLabel = phaseLabel;
    this.planBox = planBox;
    this.previewBody = previewBody;
    this.previewCaption = previewCaption;
    this.previewImage = previewImage;
    this.previewPages = previewPages;
    this.previewScroll = previewScroll;
    this.previewText = previewText;
    this.previewTitle = previewTitle;
    this.statusOverlay = statusOverlay;
    this.statusText = statusText;
    this.zipList = zipList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the root stored at construction; the same FrameLayout on every call.
    return rootView;
  }

  @NonNull
  public static ActivityFormatAiBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with a null parent: the root gets no container
    // LayoutParams and is left detached for the caller to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFormatAiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams from parent
    // while still returning the layout root. If the inflater attached it, it would return parent,
    // and bind would then look up ids and cast parent to FrameLayout.
    View root = inflater.inflate(R.layout.activity_format_ai, parent, false);
    // The caller must give a non-null parent when attachToParent is true; otherwise addView runs
    // on null and throws NullPointerException before bind is reached.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws with root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityFormatAiBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so that the id of the failed lookup survives the break and
    // can be turned into a resource name for the message.
    int id;
    // A failed lookup breaks out of this block, jumping past the return to the throw. Lookups
    // follow field order, so with guideCard and zipList both missing, the seventeenth lookup,
    // guideCard, fails first and zipList is never checked.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches beneath rootView and returns null on no match; the null test
      // after each call turns that into the break.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirmExport;
      TextView btnConfirmExport = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmExport == null) {
        break missingId;
      }

      id = R.id.btnExportGo;
      TextView btnExportGo = ViewBindings.findChildViewById(rootView, id);
      if (btnExportGo == null) {
        break missingId;
      }

      id = R.id.btnExportWechat;
      TextView btnExportWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnExportWechat == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      TextView btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnPick;
      TextView btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnSend;
      // The generic lookup returns the type of the receiving variable, so this ImageView
      // declaration is what fixes the expected class for btnSend.
      ImageView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnShoot;
      TextView btnShoot = ViewBindings.findChildViewById(rootView, id);
      if (btnShoot == null) {
        break missingId;
      }

      id = R.id.btnSkipGuide;
      TextView btnSkipGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipGuide == null) {
        break missingId;
      }

      id = R.id.composer;
      LinearLayout composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }

      id = R.id.confirmBar;
      LinearLayout confirmBar = ViewBindings.findChildViewById(rootView, id);
      if (confirmBar == null) {
        break missingId;
      }

      id = R.id.dialogBar;
      LinearLayout dialogBar = ViewBindings.findChildViewById(rootView, id);
      if (dialogBar == null) {
        break missingId;
      }

      id = R.id.exportOverlay;
      FrameLayout exportOverlay = ViewBindings.findChildViewById(rootView, id);
      if (exportOverlay == null) {
        break missingId;
      }

      id = R.id.exportTitle;
      TextView exportTitle = ViewBindings.findChildViewById(rootView, id);
      if (exportTitle == null) {
        break missingId;
      }

      id = R.id.guideBody;
      TextView guideBody = ViewBindings.findChildViewById(rootView, id);
      if (guideBody == null) {
        break missingId;
      }

      id = R.id.guideCard;
      LinearLayout guideCard = ViewBindings.findChildViewById(rootView, id);
      if (guideCard == null) {
        break missingId;
      }

      id = R.id.guideCounter;
      TextView guideCounter = ViewBindings.findChildViewById(rootView, id);
      if (guideCounter == null) {
        break missingId;
      }

      id = R.id.guideOverlay;
      FrameLayout guideOverlay = ViewBindings.findChildViewById(rootView, id);
      if (guideOverlay == null) {
        break missingId;
      }

      id = R.id.helpBody;
      TextView helpBody = ViewBindings.findChildViewById(rootView, id);
      if (helpBody == null) {
        break missingId;
      }

      id = R.id.helpOverlay;
      FrameLayout helpOverlay = ViewBindings.findChildViewById(rootView, id);
      if (helpOverlay == null) {
        break missingId;
      }

      id = R.id.inputNeed;
      EditText inputNeed = ViewBindings.findChildViewById(rootView, id);
      if (inputNeed == null) {
        break missingId;
      }

      id = R.id.optOriginal;
      TextView optOriginal = ViewBindings.findChildViewById(rootView, id);
      if (optOriginal == null) {
        break missingId;
      }

      id = R.id.optPdf;
      TextView optPdf = ViewBindings.findChildViewById(rootView, id);
      if (optPdf == null) {
        break missingId;
      }

      id = R.id.phaseLabel;
      TextView phaseLabel = ViewBindings.findChildViewById(rootView, id);
      if (phaseLabel == null) {
        break missingId;
      }

      id = R.id.planBox;
      LinearLayout planBox = ViewBindings.findChildViewById(rootView, id);
      if (planBox == null) {
        break missingId;
      }

      id = R.id.previewBody;
      LinearLayout previewBody = ViewBindings.findChildViewById(rootView, id);
      if (previewBody == null) {
        break missingId;
      }

      id = R.id.previewCaption;
      TextView previewCaption = ViewBindings.findChildViewById(rootView, id);
      if (previewCaption == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.previewPages;
      LinearLayout previewPages = ViewBindings.findChildViewById(rootView, id);
      if (previewPages == null) {
        break missingId;
      }

      id = R.id.previewScroll;
      // A match here is only the nested preview ScrollView; the root FrameLayout is handled
      // separately by the cast in the return below.
      ScrollView previewScroll = ViewBindings.findChildViewById(rootView, id);
      if (previewScroll == null) {
        break missingId;
      }

      id = R.id.previewText;
      TextView previewText = ViewBindings.findChildViewById(rootView, id);
      if (previewText == null) {
        break missingId;
      }

      id = R.id.previewTitle;
      TextView previewTitle = ViewBindings.findChildViewById(rootView, id);
      if (previewTitle == null) {
        break missingId;
      }

      id = R.id.statusOverlay;
      LinearLayout statusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.zipList;
      LinearLayout zipList = ViewBindings.findChildViewById(rootView, id);
      if (zipList == null) {
        break missingId;
      }

      // Reached only if all thirty-six lookups returned non-null. The cast fails with
      // ClassCastException if bind is given a root that is not a FrameLayout.
      return new ActivityFormatAiBinding((FrameLayout) rootView, btnBack, btnConfirmExport,
          btnExportGo, btnExportWechat, btnHelp, btnPick, btnRetry, btnSend, btnShoot, btnSkipGuide,
          composer, confirmBar, dialogBar, exportOverlay, exportTitle, guideBody, guideCard,
          guideCounter, guideOverlay, helpBody, helpOverlay, inputNeed, optOriginal, optPdf,
          phaseLabel, planBox, previewBody, previewCaption, previewImage, previewPages,
          previewScroll, previewText, previewTitle, statusOverlay, statusText, zipList);
    }
    // getResourceName returns package:type/entry. A missing back button therefore yields "Missing
    // required view with ID: com.melteno.pvops.agent:id/btnBack".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception stops bind before any object is created, so callers never receive a binding
    // with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
