package ai.velteren.hrv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.velteren.hrv";
  public static final String BUILD_TYPE = "release";
  public static final String VELTEREN_FULL_SDK_VERSION = "4.8.2.b2a50a15";
  public static final String VERSION_NAME = "4.8.2";
  public static final int VERSION_CODE = 2;
}
