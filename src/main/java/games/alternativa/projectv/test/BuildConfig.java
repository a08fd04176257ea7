package games.alternativa.projectv.test;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "games.alternativa.projectv.test";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 113188;
  public static final String VERSION_NAME = "12.9.1";
}
