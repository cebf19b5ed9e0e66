/*
 * Holds typed references to the views of the activity_connect layout, so callers do not repeat id
 * lookups. Either inflate overload builds the tree from R.layout.activity_connect and hands its
 * root to bind. bind resolves each of the twenty-one child ids in a fixed order and passes them to
 * the private constructor. Callers that already have an inflated tree can call bind directly. All
 * fields are final and set once, so views added or replaced later are not reflected, and one
 * failed lookup stops construction with a NullPointerException naming the first missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melteno.pvops.agent.R;

/**
 * Immutable holder: it stores view references only and never changes visibility, text or listeners
 * itself, so any behaviour tied to these views lives in the code that uses the binding.
 */
public final class ActivityConnectBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, whose ScrollView return type narrows ViewBinding's
   * View so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnSendCode;

  @NonNull
  public final MaterialButton btnSkipConnect;

  /**
   * The lookup casts to the declared type, so if the view under this id were not a
   * MaterialCheckBox, bind would fail with ClassCastException instead of the missing-view message.
   */
  @NonNull
  public final MaterialCheckBox chkOpsOnly;

  @NonNull
  public final MaterialCheckBox chkRememberPassword;

  @NonNull
  public final LinearLayout codeBox;

  @NonNull
  public final TextInputEditText editCode;

  @NonNull
  public final TextInputEditText editIp;

  @NonNull
  public final TextInputEditText editNewPassword;

  @NonNull
  public final TextInputEditText editNewPasswordAgain;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editPaste;

  @NonNull
  public final TextInputEditText editPhone;

  @NonNull
  public final TextInputEditText editPin;

  @NonNull
  public final TextView labelPasswordLogin;

  @NonNull
  public final TextView labelSmsReset;

  @NonNull
  public final MaterialSwitch modeSwitch;

  @NonNull
  public final LinearLayout newPasswordBox;

  @NonNull
  public final LinearLayout passwordBox;

  @NonNull
  public final TextInputLayout pinLayout;

  @NonNull
  public final TextView statusText;

  /**
   * Private so that instances come only from bind. Several neighbouring parameters share a type,
   * such as the eight TextInputEditText fields, so a swapped argument in bind would still compile
   * and silently bind the wrong view.
   */
  private ActivityConnectBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnSendCode, @NonNull MaterialButton btnSkipConnect,
      @NonNull MaterialCheckBox chkOpsOnly, @NonNull MaterialCheckBox chkRememberPassword,
      @NonNull LinearLayout codeBox, @NonNull TextInputEditText editCode,
      @NonNull TextInputEditText editIp, @NonNull TextInputEditText editNewPassword,
      @NonNull TextInputEditText editNewPasswordAgain, @NonNull TextInputEditText editPassword,
      @NonNull TextInputEditText editPaste, @NonNull TextInputEditText editPhone,
      @NonNull TextInputEditText editPin, @NonNull TextView labelPasswordLogin,
      @NonNull TextView labelSmsReset, @NonNull MaterialSwitch modeSwitch,
      @NonNull LinearLayout newPasswordBox, @NonNull LinearLayout passwordBox,
      @NonNull TextInputLayout pinLayout, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnSendCode = btnSendCode;
    this.btnSkipConnect = btnSkipConnect;
    this.chkOpsOnly = chkOpsOnly;
    this.chkRememberPassword = chkRememberPassword;
    this.codeBox = codeBox;
    this.editCode = editCode;
    this.editIp = editIp;
    this.editNewPassword = editNewPassword;
    this.editNewPasswordAgain = editNewPasswordAgain;
    this.editPassword = editPassword;
    this.editPaste = editPaste;
    this.editPhone = editPhone;
    this.editPin = editPin;
    this.labelPasswordLogin = labelPasswordLogin;
    this.labelSmsReset = labelSmsReset;
    this.modeSwitch = modeSwitch;
    this.newPasswordBox = newPasswordBox;
    this.passwordBox = passwordBox;
    this.pinLayout = pinLayout;
    this.statusText = statusText;
  }

  /**
   * Returns the same ScrollView on every call; the binding never replaces its root.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container and stays detached until the
    // caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent is still passed so the inflater can derive the root's LayoutParams from
    // it. Attaching is done by hand below, so bind always receives the layout's own root and not
    // the parent, which inflate returns when it attaches itself.
    View root = inflater.inflate(R.layout.activity_connect, parent, false);
    // A true attachToParent needs a non-null parent; with null, addView is called on null and
    // throws NullPointerException before any lookup runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so a missing view throws while root is already a child of
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityConnectBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the resource id of
    // the lookup that failed, which the error message needs.
    int id;
    // Each failed lookup breaks out of this block, skipping the return and falling through to the
    // throw. Lookups run in field order, so with btnConnect and statusText both absent, only
    // btnConnect is reported.
    missingId: {
      id = R.id.btnConnect;
      // findChildViewById searches the views beneath rootView and returns null when nothing
      // matches instead of throwing, which is why every lookup is followed by a null test.
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      MaterialButton btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnSkipConnect;
      MaterialButton btnSkipConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipConnect == null) {
        break missingId;
      }

      id = R.id.chkOpsOnly;
      MaterialCheckBox chkOpsOnly = ViewBindings.findChildViewById(rootView, id);
      if (chkOpsOnly == null) {
        break missingId;
      }

      id = R.id.chkRememberPassword;
      MaterialCheckBox chkRememberPassword = ViewBindings.findChildViewById(rootView, id);
      if (chkRememberPassword == null) {
        break missingId;
      }

      id = R.id.codeBox;
      LinearLayout codeBox = ViewBindings.findChildViewById(rootView, id);
      if (codeBox == null) {
        break missingId;
      }

      id = R.id.editCode;
      TextInputEditText editCode = ViewBindings.findChildViewById(rootView, id);
      if (editCode == null) {
        break missingId;
      }

      id = R.id.editIp;
      TextInputEditText editIp = ViewBindings.findChildViewById(rootView, id);
      if (editIp == null) {
        break missingId;
      }

      id = R.id.editNewPassword;
      TextInputEditText editNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (editNewPassword == null) {
        break missingId;
      }

      id = R.id.editNewPasswordAgain;
      TextInputEditText editNewPasswordAgain = ViewBindings.findChildViewById(rootView, id);
      if (editNewPasswordAgain == null) {
        break missingId;
      }

      id = R.id.editPassword;
      TextInputEditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editPaste;
      TextInputEditText editPaste = ViewBindings.findChildViewById(rootView, id);
      if (editPaste == null) {
        break missingId;
      }

      id = R.id.editPhone;
      TextInputEditText editPhone = ViewBindings.findChildViewById(rootView, id);
      if (editPhone == null) {
        break missingId;
      }

      id = R.id.editPin;
      TextInputEditText editPin = ViewBindings.findChildViewById(rootView, id);
      if (editPin == null) {
        break missingId;
      }

      id = R.id.labelPasswordLogin;
      TextView labelPasswordLogin = ViewBindings.findChildViewById(rootView, id);
      if (labelPasswordLogin == null) {
        break missingId;
      }

      id = R.id.labelSmsReset;
      TextView labelSmsReset = ViewBindings.findChildViewById(rootView, id);
      if (labelSmsReset == null) {
        break missingId;
      }

      id = R.id.modeSwitch;
      MaterialSwitch modeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (modeSwitch == null) {
        break missingId;
      }

      id = R.id.newPasswordBox;
      LinearLayout newPasswordBox = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordBox == null) {
        break missingId;
      }

      id = R.id.passwordBox;
      LinearLayout passwordBox = ViewBindings.findChildViewById(rootView, id);
      if (passwordBox == null) {
        break missingId;
      }

      id = R.id.pinLayout;
      TextInputLayout pinLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinLayout == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root passed to bind throws
      // ClassCastException here, after all the lookups have succeeded.
      return new ActivityConnectBinding((ScrollView) rootView, btnConnect, btnSendCode,
          btnSkipConnect, chkOpsOnly, chkRememberPassword, codeBox, editCode, editIp,
          editNewPassword, editNewPasswordAgain, editPassword, editPaste, editPhone, editPin,
          labelPasswordLogin, labelSmsReset, modeSwitch, newPasswordBox, passwordBox, pinLayout,
          statusText);
    }
    // getResourceName returns package:type/entry. A missing connect button therefore yields
    // "Missing required view with ID: com.melteno.pvops.agent:id/btnConnect".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means neither inflate nor bind ever yields a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
