package io.ellelio.pegel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether the build is a debug or release build. */
  public static final boolean DEBUG = false;

  /** The Build Type used to generate this build. */
  public static final String BUILD_TYPE = "release";

  /** The Application ID specified during the build. */
  public static final String APPLICATION_ID = "io.ellelio.pegel";

  /** The version code specified during the build. */
  public static final int VERSION_CODE = 3;

  /** The version name specified during the build. */
  public static final String VERSION_NAME = "1.1.0";
}
