package priritro.irestoreapp.com.yellowcard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "priritro.irestoreapp.com.yellowcard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.1.7";
  public static final String BASE_URL = "https://api.cardservice.example/v1";
  public static final String BASE_URL_V2 = "https://api-user.cardservice.example";
  public static final String TENANT = "prod";
}
