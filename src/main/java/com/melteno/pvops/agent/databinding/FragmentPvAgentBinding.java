/*
 * Holds typed references to the views of the fragment_pv_agent layout, whose root must be a
 * DrawerLayout, so callers can reach them without repeated lookups. Both inflate overloads build
 * the view tree and hand it to bind. bind finds each required child by id in a fixed order and
 * stops at the first one that is absent, throwing with that id's resource name. Only when every
 * lookup succeeds does it call the private constructor, which stores the views in final fields.
 * The root is kept privately and returned by getRoot, and historyDrawer is that same root object
 * rather than a looked-up child.
 */
package com.melteno.pvops.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melteno.pvops.agent.R;

public final class FragmentPvAgentBinding implements ViewBinding {
  /**
   * Root of the bound tree and the value getRoot returns. Its DrawerLayout type means bind only
   * accepts a root of that class.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout attachPanel;

  @NonNull
  public final ImageButton btnFind;

  @NonNull
  public final ImageView btnHistory;

  @NonNull
  public final ImageButton btnNewChat;

  @NonNull
  public final TextView btnPickFile;

  @NonNull
  public final TextView btnPickImage;

  @NonNull
  public final ImageButton btnPlus;

  @NonNull
  public final TextView btnTplEdit;

  @NonNull
  public final TextView btnTplExit;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final LinearLayout chatMainRoot;

  @NonNull
  public final TextView chatTitle;

  @NonNull
  public final LinearLayout chatTopBar;

  @NonNull
  public final LinearLayout composer;

  @NonNull
  public final LinearLayout composerWrap;

  @NonNull
  public final LinearLayout findPanel;

  @NonNull
  public final EditText findQuery;

  @NonNull
  public final LinearLayout findResults;

  @NonNull
  public final TextView findSearchGo;

  @NonNull
  public final TextView historyBadge;

  /**
   * Not a child found by id: bind casts the root itself into this field, so it is the same
   * instance getRoot returns.
   */
  @NonNull
  public final DrawerLayout historyDrawer;

  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final LinearLayout historyPane;

  @NonNull
  public final EditText historySearch;

  @NonNull
  public final TextView historySearchGo;

  @NonNull
  public final EditText input;

  @NonNull
  public final LinearLayout pendingRow;

  @NonNull
  public final HorizontalScrollView pendingStrip;

  @NonNull
  public final LinearLayout permitRow;

  @NonNull
  public final LinearLayout quoteBar;

  @NonNull
  public final ImageButton quoteClear;

  @NonNull
  public final TextView quoteText;

  @NonNull
  public final ImageButton send;

  @NonNull
  public final LinearLayout shortcutRow;

  @NonNull
  public final HorizontalScrollView shortcutStrip;

  @NonNull
  public final TextView thinkBar;

  @NonNull
  public final LinearLayout tplEditBanner;

  /**
   * Declared as a plain View, so bind accepts any view class under this id, but callers get only
   * View methods without a cast.
   */
  @NonNull
  public final View tplEditDot;

  @NonNull
  public final TextView tplEditTitle;

  @NonNull
  public final ScrollView welcomeCard;

  @NonNull
  public final TextView welcomeText;

  /**
   * Private, so instances come only from bind, and only after every view has been found. Arguments
   * map one-to-one onto fields with matching names, so a reordered call would silently swap views
   * of the same type.
   */
  private FragmentPvAgentBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout attachPanel,
      @NonNull ImageButton btnFind, @NonNull ImageView btnHistory,
      @NonNull ImageButton btnNewChat, @NonNull TextView btnPickFile,
      @NonNull TextView btnPickImage, @NonNull ImageButton btnPlus, @NonNull TextView btnTplEdit,
      @NonNull TextView btnTplExit, @NonNull RecyclerView chatList,
      @NonNull LinearLayout chatMainRoot, @NonNull TextView chatTitle,
      @NonNull LinearLayout chatTopBar, @NonNull LinearLayout composer,
      @NonNull LinearLayout composerWrap, @NonNull LinearLayout findPanel,
      @NonNull EditText findQuery, @NonNull LinearLayout findResults, @NonNull TextView findSearchGo,
      @NonNull TextView historyBadge, @NonNull DrawerLayout historyDrawer,
      @NonNull LinearLayout historyList, @NonNull LinearLayout historyPane,
      @NonNull EditText historySearch, @NonNull TextView historySearchGo, @NonNull EditText input,
      @NonNull LinearLayout pendingRow, @NonNull HorizontalScrollView pendingStrip,
      @NonNull LinearLayout permitRow, @NonNull LinearLayout quoteBar,
      @NonNull ImageButton quoteClear, @NonNull TextView quoteText, @NonNull ImageButton send,
      @NonNull LinearLayout shortcutRow, @NonNull HorizontalScrollView shortcutStrip,
      @NonNull TextView thinkBar, @NonNull LinearLayout tplEditBanner, @NonNull View tplEditDot,
      @NonNull TextView tplEditTitle, @NonNull ScrollView welcomeCard,
      @NonNull TextView welcomeText) {
    this.rootView = rootView;
    this.attachPanel = attachPanel;
    this.btnFind = btnFind;
    this.btnHistory = btnHistory;
    this.btnNewChat = btnNewChat;
    this.btnPickFile = btnPickFile;
    this.btnPickImage = btnPickImage;
    this.btnPlus = btnPlus;
    this.btnTplEdit = btnTplEdit;
    this.btnTplExit = btnTplExit;
    this.chatList = chatList;
    this.chatMainRoot = chatMainRoot;
    this.chatTitle = chatTitle;
    this.chatTopBar = chatTopBar;
    this.composer = composer;
    this.composerWrap = composerWrap;
    this.findPanel = findPanel;
    this.findQuery = findQuery;
    this.findResults = findResults;
    this.findSearchGo = findSearchGo;
    this.historyBadge = historyBadge;
    this.historyDrawer = historyDrawer;
    this.historyList = historyList;
    this.historyPane = historyPane;
    this.historySearch = historySearch;
    this.historySearchGo = historySearchGo;
    this.input = input;
    this.pendingRow = pendingRow;
    this.pendingStrip = pendingStrip;
    this.permitRow = permitRow;
    this.quoteBar = quoteBar;
    this.quoteClear = quoteClear;
    this.quoteText = quoteText;
    this.send = send;
    this.shortcutRow = shortcutRow;
    this.shortcutStrip = shortcutStrip;
    this.thinkBar = thinkBar;
    this.tplEditBanner = tplEditBanner;
    this.tplEditDot = tplEditDot;
    this.tplEditTitle = tplEditTitle;
    this.welcomeCard = welcomeCard;
    this.welcomeText = welcomeText;
  }

  /**
   * Narrows ViewBinding's View return type to DrawerLayout, so callers can use drawer methods on
   * the root without casting.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching. The returned root is not in any hierarchy, so the
   * caller must add it somewhere or return it, for example from a fragment's onCreateView.
   */
  @NonNull
  public static FragmentPvAgentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, it is used for the root's layout params even if attachToParent is false.
   * When attachToParent is true, parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static FragmentPvAgentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here so LayoutInflater returns the layout's own root, not the parent.
    // With true it would return the parent, and bind would then cast the parent to DrawerLayout.
    // Attaching is done by hand just below instead.
    View root = inflater.inflate(R.layout.fragment_pv_agent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach; the lookups search below root, so the result is the same
    // whether or not it was added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentPvAgentBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup currently being tried. After the labeled block ends early,
    // it names exactly the view that was missing.
    int id;
    // Each failed lookup breaks out of this block, and the only normal exit from it is the return
    // at its end. So the code after the block runs only when a required view was not found.
    missingId: {
      id = R.id.attachPanel;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself. The
      // result is cast to the declared type on assignment. A view with this id but a different
      // class throws ClassCastException here, not the missing-view exception.
      LinearLayout attachPanel = ViewBindings.findChildViewById(rootView, id);
      if (attachPanel == null) {
        break missingId;
      }

      id = R.id.btnFind;
      ImageButton btnFind = ViewBindings.findChildViewById(rootView, id);
      if (btnFind == null) {
        break missingId;
      }

      id = R.id.btnHistory;
      ImageView btnHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btnNewChat;
      ImageButton btnNewChat = ViewBindings.findChildViewById(rootView, id);
      if (btnNewChat == null) {
        break missingId;
      }

      id = R.id.btnPickFile;
      TextView btnPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFile == null) {
        break missingId;
      }

      id = R.id.btnPickImage;
      TextView btnPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPickImage == null) {
        break missingId;
      }

      id = R.id.btnPlus;
      ImageButton btnPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus == null) {
        break missingId;
      }

      id = R.id.btnTplEdit;
      TextView btnTplEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnTplEdit == null) {
        break missingId;
      }

      id = R.id.btnTplExit;
      TextView btnTplExit = ViewBindings.findChildViewById(rootView, id);
      if (btnTplExit == null) {
        break missingId;
      }

      id = R.id.chatList;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chatMainRoot;
      LinearLayout chatMainRoot = ViewBindings.findChildViewById(rootView, id);
      if (chatMainRoot == null) {
        break missingId;
      }

      id = R.id.chatTitle;
      TextView chatTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatTitle == null) {
        break missingId;
      }

      id = R.id.chatTopBar;
      LinearLayout chatTopBar = ViewBindings.findChildViewById(rootView, id);
      if (chatTopBar == null) {
        break missingId;
      }

      id = R.id.composer;
      LinearLayout composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }

      id = R.id.composerWrap;
      LinearLayout composerWrap = ViewBindings.findChildViewById(rootView, id);
      if (composerWrap == null) {
        break missingId;
      }

      id = R.id.findPanel;
      LinearLayout findPanel = ViewBindings.findChildViewById(rootView, id);
      if (findPanel == null) {
        break missingId;
      }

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

      // Views are checked in the order listed. For example, if chatList were absent, the lookups
      // from attachPanel through btnTplExit succeed, chatList returns null, and the block breaks
      // with id set to R.id.chatList. The views after it are never searched.
      id = R.id.historyBadge;
      TextView historyBadge = ViewBindings.findChildViewById(rootView, id);
      if (historyBadge == null) {
        break missingId;
      }

      // Cast without a lookup, because the drawer is the root itself. If the root is not a
      // DrawerLayout, this throws ClassCastException, but only after the twenty lookups above have
      // all succeeded. A missing earlier view therefore reports as missing rather than as a cast
      // failure.
      DrawerLayout historyDrawer = (DrawerLayout) rootView;

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.historyPane;
      LinearLayout historyPane = ViewBindings.findChildViewById(rootView, id);
      if (historyPane == null) {
        break missingId;
      }

      id = R.id.historySearch;
      EditText historySearch = ViewBindings.findChildViewById(rootView, id);
      if (historySearch == null) {
        break missingId;
      }

      id = R.id.historySearchGo;
      TextView historySearchGo = ViewBindings.findChildViewById(rootView, id);
      if (historySearchGo == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.pendingRow;
      LinearLayout pendingRow = ViewBindings.findChildViewById(rootView, id);
      if (pendingRow == null) {
        break missingId;
      }

      id = R.id.pendingStrip;
      HorizontalScrollView pendingStrip = ViewBindings.findChildViewById(rootView, id);
      if (pendingStrip == null) {
        break missingId;
      }

      id = R.id.permitRow;
      LinearLayout permitRow = ViewBindings.findChildViewById(rootView, id);
      if (permitRow == null) {
        break missingId;
      }

      id = R.id.quoteBar;
      LinearLayout quoteBar = ViewBindings.findChildViewById(rootView, id);
      if (quoteBar == null) {
        break missingId;
      }

      id = R.id.quoteClear;
      ImageButton quoteClear = ViewBindings.findChildViewById(rootView, id);
      if (quoteClear == null) {
        break missingId;
      }

      id = R.id.quoteText;
      TextView quoteText = ViewBindings.findChildViewById(rootView, id);
      if (quoteText == null) {
        break missingId;
      }

      id = R.id.send;
      ImageButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.shortcutRow;
      LinearLayout shortcutRow = ViewBindings.findChildViewById(rootView, id);
      if (shortcutRow == null) {
        break missingId;
      }

      id = R.id.shortcutStrip;
      HorizontalScrollView shortcutStrip = ViewBindings.findChildViewById(rootView, id);
      if (shortcutStrip == null) {
        break missingId;
      }

      id = R.id.thinkBar;
      TextView thinkBar = ViewBindings.findChildViewById(rootView, id);
      if (thinkBar == null) {
        break missingId;
      }

      id = R.id.tplEditBanner;
      LinearLayout tplEditBanner = ViewBindings.findChildViewById(rootView, id);
      if (tplEditBanner == null) {
        break missingId;
      }

      id = R.id.tplEditDot;
      // Typed as View, so any view class with this id passes. Only absence makes this check fail.
      View tplEditDot = ViewBindings.findChildViewById(rootView, id);
      if (tplEditDot == null) {
        break missingId;
      }

      id = R.id.tplEditTitle;
      TextView tplEditTitle = ViewBindings.findChildViewById(rootView, id);
      if (tplEditTitle == null) {
        break missingId;
      }

      id = R.id.welcomeCard;
      ScrollView welcomeCard = ViewBindings.findChildViewById(rootView, id);
      if (welcomeCard == null) {
        break missingId;
      }

      // Last required view. Reaching past this check means every one of the listed ids was found.
      id = R.id.welcomeText;
      TextView welcomeText = ViewBindings.findChildViewById(rootView, id);
      if (welcomeText == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field and passed alongside historyDrawer,
      // so both fields refer to the same object.
      return new FragmentPvAgentBinding((DrawerLayout) rootView, attachPanel, btnFind, btnHistory,
          btnNewChat, btnPickFile, btnPickImage, btnPlus, btnTplEdit, btnTplExit, chatList,
          chatMainRoot, chatTitle, chatTopBar, composer, composerWrap, findPanel, findQuery,
          findResults, findSearchGo, historyBadge, historyDrawer, historyList, historyPane,
          historySearch, historySearchGo, input, pendingRow, pendingStrip, permitRow, quoteBar,
          quoteClear, quoteText, send, shortcutRow, shortcutStrip, thinkBar, tplEditBanner,
          tplEditDot, tplEditTitle, welcomeCard, welcomeText);
    }
    // getResourceName turns the int id into its full resource name, in the form package:id/entry,
    // so the message names the missing view rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a NullPointerException whose message ends with the name found above, for example
    // one ending in id/chatList in the case traced earlier. No partially filled binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
