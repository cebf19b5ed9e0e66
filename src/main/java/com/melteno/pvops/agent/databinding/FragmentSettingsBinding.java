/*
 * Binds the views of the fragment_settings layout to typed fields so callers can reach them
 * without their own ID lookups. Either inflate overload loads the layout and passes its root to
 * bind. bind finds each required child by ID and then either builds the binding or throws an error
 * naming the first view it could not find. The root must be a SwipeRefreshLayout, and it is
 * exposed both through getRoot and as settingsRefresh. Every field is final and set once in the
 * private constructor, so a binding always refers to the view tree it was bound to.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.melteno.pvops.agent.R;

/**
 * Instances come only from bind, because the constructor is private; both inflate overloads also
 * end in bind, so every instance has passed its checks.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * This is the same object as settingsRefresh. It stays private and is returned through getRoot
   * to satisfy the ViewBinding interface.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  /**
   * None of the public fields below can be null, because bind builds an instance only after each
   * findChildViewById result has passed its null check.
   */
  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnSaveHyyw;

  @NonNull
  public final MaterialButton btnSaveLoginClock;

  @NonNull
  public final MaterialButton btnSaveOps;

  @NonNull
  public final MaterialButton btnSavePhone;

  @NonNull
  public final MaterialButton btnSaveSky;

  /**
   * These fields are the live EditText views; the binding keeps no copy of their text, so reads
   * and writes go straight to the widgets on screen.
   */
  @NonNull
  public final EditText editConnectPassword;

  @NonNull
  public final EditText editHyywPass;

  @NonNull
  public final EditText editHyywUser;

  @NonNull
  public final EditText editLoginHour;

  @NonNull
  public final EditText editLoginMinute;

  @NonNull
  public final EditText editLogoutHour;

  @NonNull
  public final EditText editLogoutMinute;

  @NonNull
  public final EditText editOpsPass;

  @NonNull
  public final EditText editOpsUser;

  @NonNull
  public final EditText editPhone;

  @NonNull
  public final EditText editRemindHour;

  @NonNull
  public final EditText editRemindMinute;

  @NonNull
  public final EditText editSkyPass;

  @NonNull
  public final EditText editSkyUser;

  @NonNull
  public final TextView hyywAccountText;

  @NonNull
  public final TextView loginClockHint;

  @NonNull
  public final LinearLayout loginClockTimes;

  @NonNull
  public final TextView loginClockTitle;

  @NonNull
  public final LinearLayout loginRemindBlock;

  @NonNull
  public final TextView moreSectionTitle;

  @NonNull
  public final TextView opsAccountText;

  @NonNull
  public final TextView overnightHint;

  @NonNull
  public final LinearLayout platHyywBox;

  @NonNull
  public final LinearLayout platOpsBox;

  @NonNull
  public final LinearLayout platSkyBox;

  /**
   * This view is not looked up by ID. bind stores the root itself here, so settingsRefresh and
   * getRoot return the same view.
   */
  @NonNull
  public final SwipeRefreshLayout settingsRefresh;

  @NonNull
  public final TextView skyAccountText;

  @NonNull
  public final TextView statusConnText;

  @NonNull
  public final TextView statusPhoneText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final SwitchMaterial switchLoginClock;

  @NonNull
  public final SwitchMaterial switchOvernight;

  @NonNull
  public final SwitchMaterial switchReloginRemind;

  @NonNull
  public final TextView updateStatusText;

  /**
   * Only assigns every reference in declaration order and checks nothing, so the non-null
   * guarantee rests entirely on bind.
   */
  private FragmentSettingsBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnSaveHyyw,
      @NonNull MaterialButton btnSaveLoginClock, @NonNull MaterialButton btnSaveOps,
      @NonNull MaterialButton btnSavePhone, @NonNull MaterialButton btnSaveSky,
      @NonNull EditText editConnectPassword, @NonNull EditText editHyywPass,
      @NonNull EditText editHyywUser, @NonNull EditText editLoginHour,
      @NonNull EditText editLoginMinute, @NonNull EditText editLogoutHour,
      @NonNull EditText editLogoutMinute, @NonNull EditText editOpsPass,
      @NonNull EditText editOpsUser, @NonNull EditText editPhone,
      @NonNull EditText editRemindHour, @NonNull EditText editRemindMinute,
      @NonNull EditText editSkyPass, @NonNull EditText editSkyUser,
      @NonNull TextView hyywAccountText, @NonNull TextView loginClockHint,
      @NonNull LinearLayout loginClockTimes, @NonNull TextView loginClockTitle,
      @NonNull LinearLayout loginRemindBlock, @NonNull TextView moreSectionTitle,
      @NonNull TextView opsAccountText, @NonNull TextView overnightHint,
      @NonNull LinearLayout platHyywBox, @NonNull LinearLayout platOpsBox,
      @NonNull LinearLayout platSkyBox, @NonNull SwipeRefreshLayout settingsRefresh,
      @NonNull TextView skyAccountText, @NonNull TextView statusConnText,
      @NonNull TextView statusPhoneText, @NonNull TextView statusText,
      @NonNull SwitchMaterial switchLoginClock, @NonNull SwitchMaterial switchOvernight,
      @NonNull SwitchMaterial switchReloginRemind, @NonNull TextView updateStatusText) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnSaveHyyw = btnSaveHyyw;
    this.btnSaveLoginClock = btnSaveLoginClock;
    this.btnSaveOps = btnSaveOps;
    this.btnSavePhone = btnSavePhone;
    this.btnSaveSky = btnSaveSky;
    this.editConnectPassword = editConnectPassword;
    this.editHyywPass = editHyywPass;
    this.editHyywUser = editHyywUser;
    this.editLoginHour = editLoginHour;
    this.editLoginMinute = editLoginMinute;
    this.editLogoutHour = editLogoutHour;
    this.editLogoutMinute = editLogoutMinute;
    this.editOpsPass = editOpsPass;
    this.editOpsUser = editOpsUser;
    this.editPhone = editPhone;
    this.editRemindHour = editRemindHour;
    this.editRemindMinute = editRemindMinute;
    this.editSkyPass = editSkyPass;
    this.editSkyUser = editSkyUser;
    this.hyywAccountText = hyywAccountText;
    this.loginClockHint = loginClockHint;
    this.loginClockTimes = loginClockTimes;
    this.loginClockTitle = loginClockTitle;
    this.loginRemindBlock = loginRemindBlock;
    this.moreSectionTitle = moreSectionTitle;
    this.opsAccountText = opsAccountText;
    this.overnightHint = overnightHint;
    this.platHyywBox = platHyywBox;
    this.platOpsBox = platOpsBox;
    this.platSkyBox = platSkyBox;
    this.settingsRefresh = settingsRefresh;
    this.skyAccountText = skyAccountText;
    this.statusConnText = statusConnText;
    this.statusPhoneText = statusPhoneText;
    this.statusText = statusText;
    this.switchLoginClock = switchLoginClock;
    this.switchOvernight = switchOvernight;
    this.switchReloginRemind = switchReloginRemind;
    this.updateStatusText = updateStatusText;
  }

  /**
   * Returns the same SwipeRefreshLayout as settingsRefresh; the narrower return type spares
   * callers a cast from View.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout_ attributes on the root element are not turned into layout
   * parameters and the root is not attached; the caller must add it to a container itself.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here even when attachToParent is true. The parent only supplies layout
    // parameters for the root, and attaching is done below, so root stays the inflated layout
    // rather than the parent that LayoutInflater.inflate returns when it attaches.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // A true flag requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so when attachToParent is true and a view is missing, the
    // exception is thrown with the root already added to parent.
    return bind(root);
  }

  /**
   * Also works on a view tree inflated elsewhere. It requires only that rootView is a
   * SwipeRefreshLayout and that every required ID appears among its descendants; the root itself
   * is not searched.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labeled block: a failed lookup breaks out past the return and lands on the throw below, with
    // id still holding the ID that failed.
    missingId: {
      // id is reassigned before each lookup so that at a break it names exactly the view not
      // found. Lookups run in this order and stop at the first failure, so if both btnSaveOps and
      // editPhone were missing, only btnSaveOps would be reported.
      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      // Null here means no descendant of rootView has this ID. A view that has the ID but a
      // different class fails differently: the assignment above throws ClassCastException, and
      // this branch is never reached.
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnSaveHyyw;
      MaterialButton btnSaveHyyw = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveHyyw == null) {
        break missingId;
      }

      id = R.id.btnSaveLoginClock;
      MaterialButton btnSaveLoginClock = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveLoginClock == null) {
        break missingId;
      }

      id = R.id.btnSaveOps;
      MaterialButton btnSaveOps = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveOps == null) {
        break missingId;
      }

      id = R.id.btnSavePhone;
      MaterialButton btnSavePhone = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePhone == null) {
        break missingId;
      }

      id = R.id.btnSaveSky;
      MaterialButton btnSaveSky = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSky == null) {
        break missingId;
      }

      id = R.id.editConnectPassword;
      EditText editConnectPassword = ViewBindings.findChildViewById(rootView, id);
      if (editConnectPassword == null) {
        break missingId;
      }

      id = R.id.editHyywPass;
      EditText editHyywPass = ViewBindings.findChildViewById(rootView, id);
      if (editHyywPass == null) {
        break missingId;
      }

      id = R.id.editHyywUser;
      EditText editHyywUser = ViewBindings.findChildViewById(rootView, id);
      if (editHyywUser == null) {
        break missingId;
      }

      id = R.id.editLoginHour;
      EditText editLoginHour = ViewBindings.findChildViewById(rootView, id);
      if (editLoginHour == null) {
        break missingId;
      }

      id = R.id.editLoginMinute;
      EditText editLoginMinute = ViewBindings.findChildViewById(rootView, id);
      if (editLoginMinute == null) {
        break missingId;
      }

      id = R.id.editLogoutHour;
      EditText editLogoutHour = ViewBindings.findChildViewById(rootView, id);
      if (editLogoutHour == null) {
        break missingId;
      }

      id = R.id.editLogoutMinute;
      EditText editLogoutMinute = ViewBindings.findChildViewById(rootView, id);
      if (editLogoutMinute == null) {
        break missingId;
      }

      id = R.id.editOpsPass;
      EditText editOpsPass = ViewBindings.findChildViewById(rootView, id);
      if (editOpsPass == null) {
        break missingId;
      }

      id = R.id.editOpsUser;
      EditText editOpsUser = ViewBindings.findChildViewById(rootView, id);
      if (editOpsUser == null) {
        break missingId;
      }

      id = R.id.editPhone;
      EditText editPhone = ViewBindings.findChildViewById(rootView, id);
      if (editPhone == null) {
        break missingId;
      }

      id = R.id.editRemindHour;
      EditText editRemindHour = ViewBindings.findChildViewById(rootView, id);
      if (editRemindHour == null) {
        break missingId;
      }

      id = R.id.editRemindMinute;
      EditText editRemindMinute = ViewBindings.findChildViewById(rootView, id);
      if (editRemindMinute == null) {
        break missingId;
      }

      id = R.id.editSkyPass;
      EditText editSkyPass = ViewBindings.findChildViewById(rootView, id);
      if (editSkyPass == null) {
        break missingId;
      }

      id = R.id.editSkyUser;
      EditText editSkyUser = ViewBindings.findChildViewById(rootView, id);
      if (editSkyUser == null) {
        break missingId;
      }

      id = R.id.hyywAccountText;
      TextView hyywAccountText = ViewBindings.findChildViewById(rootView, id);
      if (hyywAccountText == null) {
        break missingId;
      }

      id = R.id.loginClockHint;
      TextView loginClockHint = ViewBindings.findChildViewById(rootView, id);
      if (loginClockHint == null) {
        break missingId;
      }

      id = R.id.loginClockTimes;
      LinearLayout loginClockTimes = ViewBindings.findChildViewById(rootView, id);
      if (loginClockTimes == null) {
        break missingId;
      }

      id = R.id.loginClockTitle;
      TextView loginClockTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginClockTitle == null) {
        break missingId;
      }

      id = R.id.loginRemindBlock;
      LinearLayout loginRemindBlock = ViewBindings.findChildViewById(rootView, id);
      if (loginRemindBlock == null) {
        break missingId;
      }

      id = R.id.moreSectionTitle;
      TextView moreSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (moreSectionTitle == null) {
        break missingId;
      }

      id = R.id.opsAccountText;
      TextView opsAccountText = ViewBindings.findChildViewById(rootView, id);
      if (opsAccountText == null) {
        break missingId;
      }

      id = R.id.overnightHint;
      TextView overnightHint = ViewBindings.findChildViewById(rootView, id);
      if (overnightHint == null) {
        break missingId;
      }

      id = R.id.platHyywBox;
      LinearLayout platHyywBox = ViewBindings.findChildViewById(rootView, id);
      if (platHyywBox == null) {
        break missingId;
      }

      id = R.id.platOpsBox;
      LinearLayout platOpsBox = ViewBindings.findChildViewById(rootView, id);
      if (platOpsBox == null) {
        break missingId;
      }

      id = R.id.platSkyBox;
      LinearLayout platSkyBox = ViewBindings.findChildViewById(rootView, id);
      if (platSkyBox == null) {
        break missingId;
      }

      // The root itself fills settingsRefresh, so there is no lookup or null check. If the root is
      // some other type, a ClassCastException is thrown here instead of the missing-view error.
      SwipeRefreshLayout settingsRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.skyAccountText;
      TextView skyAccountText = ViewBindings.findChildViewById(rootView, id);
      if (skyAccountText == null) {
        break missingId;
      }

      id = R.id.statusConnText;
      TextView statusConnText = ViewBindings.findChildViewById(rootView, id);
      if (statusConnText == null) {
        break missingId;
      }

      id = R.id.statusPhoneText;
      TextView statusPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (statusPhoneText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.switchLoginClock;
      SwitchMaterial switchLoginClock = ViewBindings.findChildViewById(rootView, id);
      if (switchLoginClock == null) {
        break missingId;
      }

      id = R.id.switchOvernight;
      SwitchMaterial switchOvernight = ViewBindings.findChildViewById(rootView, id);
      if (switchOvernight == null) {
        break missingId;
      }

      id = R.id.switchReloginRemind;
      SwitchMaterial switchReloginRemind = ViewBindings.findChildViewById(rootView, id);
      if (switchReloginRemind == null) {
        break missingId;
      }

      id = R.id.updateStatusText;
      TextView updateStatusText = ViewBindings.findChildViewById(rootView, id);
      if (updateStatusText == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again for the constructor's
      // typed parameter, which gives the same object already held in settingsRefresh.
      return new FragmentSettingsBinding((SwipeRefreshLayout) rootView, btnCheckUpdate, btnSaveHyyw,
          btnSaveLoginClock, btnSaveOps, btnSavePhone, btnSaveSky, editConnectPassword,
          editHyywPass, editHyywUser, editLoginHour, editLoginMinute, editLogoutHour,
          editLogoutMinute, editOpsPass, editOpsUser, editPhone, editRemindHour, editRemindMinute,
          editSkyPass, editSkyUser, hyywAccountText, loginClockHint, loginClockTimes,
          loginClockTitle, loginRemindBlock, moreSectionTitle, opsAccountText, overnightHint,
          platHyywBox, platOpsBox, platSkyBox, settingsRefresh, skyAccountText, statusConnText,
          statusPhoneText, statusText, switchLoginClock, switchOvernight, switchReloginRemind,
          updateStatusText);
    }
    // Turns the numeric ID into its full resource name, such as
    // com.melteno.pvops.agent:id/editPhone, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on this path, so callers never get an instance with an absent view;
    // they receive this exception, whose message carries the full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
