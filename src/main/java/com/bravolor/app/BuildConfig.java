package com.bravolor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ttdictionary.ruseng";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "a_russianEnglishDictionary";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.0.2-f4";
}
