package de.brilaro.cewe.cewefotowelt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.photoapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "photoworldExample";
  public static final int VERSION_CODE = 2783;
  public static final String VERSION_NAME = "5.2.1";
  public static final String FLAVOR_purpose = "photoworld";
  public static final String FLAVOR_customer = "example";
  public static final String APPSTORE = "google";
  public static final String BRANCH = "HEAD";
  public static final String BUILDDATE = "20210421";
  public static final String BUILDREPOID = "projects_example";
  public static final String HOST = "build-runner.example";
  public static final String PROJECTS_FOLDER = "My Photo Projects";
  public static final String REPOREVISION = "a69e743340fa9bbb3ee29772e583321c0474796b";
  public static final String SHORTREPOREVISION = "a69e7";
}
