package app.optional.im;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.im.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int TIMEOUT_MS = 5000;
  public static final String VERSION_NAME = "5.0.0.4";
}
