package optional.download;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.gamesdk.module.download";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.10.0.0-dev23";
  public static final String LIBRARY_VERSION = "2.10.0.0-dev23";
}
