package org.tallarel.workspaceapp;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int public_site_favicon = 0x7f040013;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f080001;
    public static int connection_error = 0x7f080009;
    public static int no_contact_app = 0x7f08000a;
    public static int outside_workspace = 0x7f08000b;
    public static int retry = 0x7f08000c;
    public static int trust_error = 0x7f08000e;
  }

  public static final class style {
    private style() {}

    public static int WorkspaceAppTheme = 0x7f090007;
    public static int WorkspaceBaseTheme = 0x7f090008;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0b0000;
    public static int network_security_config = 0x7f0b0001;
  }
}
