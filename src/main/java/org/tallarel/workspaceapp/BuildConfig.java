package org.tallarel.workspaceapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.outreach.workspace";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String WORKSPACE_ORIGIN = "https://workspace.outreach.example";
}
