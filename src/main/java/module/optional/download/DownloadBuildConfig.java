/*
 * Fixed build values for the download module, held as compile-time constants that are inlined into
 * any code that reads them, so such code must be recompiled after a change.
 */
package module.optional.download;

/**
 * Build constants of the download module.
 */
public final class DownloadBuildConfig {
  /**
   * Being a constant false, any branch that tests this flag is dead code.
   */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.gamesdk.module.download";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.10.0.0-dev5";
  public static final String SDK_VERSION_NAME = "2.10.0.0-dev5";
}
