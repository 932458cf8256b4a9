package com.draretra.frytally;

public final class R {
  private R() {}

  public static final class bool {
    public static int store_branding = 0x7f020003;
    private bool() {}
  }

  public static final class drawable {
    public static int draretra_logo = 0x7f050004;
    public static int display_brand_logo = 0x7f050018;
    public static int display_brand_wordmark = 0x7f050019;
    public static int echo_tally_icon = 0x7f05001a;
    public static int ic_exit_focus = 0x7f050023;
    public static int ic_expand = 0x7f050024;
    public static int ic_focus_grid = 0x7f050025;
    public static int ic_launcher = 0x7f050026;
    public static int ic_pause = 0x7f050027;
    public static int ic_play = 0x7f050028;
    public static int startup_techton_blink = 0x7f050037;
    public static int startup_techton_parts = 0x7f050038;
    private drawable() {}
  }

  public static final class string {
    public static int display_brand_name = 0x7f0a001e;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0d0000;
    private xml() {}
  }
}
