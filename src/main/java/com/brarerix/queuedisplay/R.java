package com.brarerix.queuedisplay;

/** Application-specific resources (strings, layouts, drawables). */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int bg_input = 0x7f080079;
    public static int ic_banner = 0x7f080088;
    public static int ic_launcher = 0x7f080092;
  }

  public static final class id {
    private id() {}

    public static int baseUrlInput = 0x7f090058;
    public static int errorText = 0x7f0900b4;
    public static int reconfigureButton = 0x7f090168;
    public static int root = 0x7f090170;
    public static int saveButton = 0x7f090173;
    public static int setupPanel = 0x7f09018b;
    public static int tokenInput = 0x7f0901d5;
    public static int webView = 0x7f0901f2;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
    public static int base_url_label = 0x7f0f001e;
    public static int load_failed = 0x7f0f0038;
    public static int reconfigure = 0x7f0f00a2;
    public static int reconfigure_confirm = 0x7f0f00a3;
    public static int save_open = 0x7f0f00a4;
    public static int setup_hint = 0x7f0f00a9;
    public static int setup_title = 0x7f0f00aa;
    public static int token_label = 0x7f0f00ae;
    public static int update_downloading = 0x7f0f00af;
    public static int update_failed = 0x7f0f00b0;
    public static int update_need_permission = 0x7f0f00b1;
  }

  public static final class style {
    private style() {}

    public static int Theme_QueueDisplay = 0x7f100274;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
    public static int network_security_config = 0x7f120001;
  }
}
