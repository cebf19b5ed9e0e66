package androidx.coordinatorlayout;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903370;

    public static int keylines = 2130903650;

    public static int layout_anchor = 2130903662;

    public static int layout_anchorGravity = 2130903663;

    public static int layout_behavior = 2130903664;

    public static int layout_dodgeInsetEdges = 2130903713;

    public static int layout_insetEdge = 2130903723;

    public static int layout_keyline = 2130903724;

    public static int statusBarBackground = 2130904049;

    private attr() {
    }
  }

  public static final class id {
    public static int bottom = 2131230828;

    public static int end = 2131230995;

    public static int left = 2131231123;

    public static int none = 2131231239;

    public static int right = 2131231347;

    public static int start = 2131231414;

    public static int top = 2131231491;

    private id() {
    }
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131887209;

    private style() {
    }
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = new int[] {
      2130903650,
      2130904049
    };

    public static int[] CoordinatorLayout_Layout = new int[] {
      16842931,
      2130903662,
      2130903663,
      2130903664,
      2130903713,
      2130903723,
      2130903724
    };

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {
    }
  }
}
