package ir.alrenix.ilia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE = "https://api.example/api/v1/";
  public static final String APPLICATION_ID = "com.example.ilia";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.4.2";
}
