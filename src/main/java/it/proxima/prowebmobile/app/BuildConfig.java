package it.proxima.prowebmobile.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "it.proxima.prowebmobile.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "1.5.8";
  // The machine that serves redirect, MainControl.php, the bill PDFs (port 8090) and the photos (FTP)
  public static final String SERVER_HOST = "127.0.0.1";
  // The photos' FTP account on that machine
  public static final String FTP_USER = "FTP_USER";
  public static final String FTP_PASSWORD = "FTP_PASSWORD";
}
