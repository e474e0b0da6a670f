package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903310;

    public static int keylines = 2130903572;

    public static int layout_anchor = 2130903583;

    public static int layout_anchorGravity = 2130903584;

    public static int layout_behavior = 2130903585;

    public static int layout_dodgeInsetEdges = 2130903630;

    public static int layout_insetEdge = 2130903639;

    public static int layout_keyline = 2130903640;

    public static int statusBarBackground = 2130903917;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131230824;

    public static int end = 2131230905;

    public static int left = 2131230967;

    public static int none = 2131231042;

    public static int right = 2131231081;

    public static int start = 2131231143;

    public static int top = 2131231192;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131690555;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout;

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout_Layout = new int[] { 16842931, 2130903583, 2130903584, 2130903585, 2130903630, 2130903639, 2130903640 };

    static {
      CoordinatorLayout = new int[] { 2130903572, 2130903917 };
    }

    private styleable() {}
  }
}
