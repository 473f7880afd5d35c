// Stand-in for the downloader library, written from its callers.
package com.ss.android.socialbase.downloader.exception;

public class BaseException extends Exception {
  public static final int HTTP_STATUS = 1001;
  public static final int CONNECTION = 1002;
  public static final int MD5_MISMATCH = 1003;
  public static final int LENGTH_MISMATCH = 1004;
  public static final int FILE = 1005;
  public static final int NOT_WIFI = 1006;

  public final int errorCode;
  public final String errorMessage;

  public BaseException(int errorCode, String errorMessage) {
    super(errorMessage);
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }
}
