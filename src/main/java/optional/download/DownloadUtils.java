/*
 * Translates the downloader library's results into the module's terms: statuses and exception
 * codes become the module's numbers, outcomes go to the log, and a default save directory is
 * offered. The enum's single constant is the shared instance, reached as DownloadUtils.INSTANCE,
 * and no method keeps state, so calls may come in any order.
 */
package optional.download;

import android.content.Context;
import android.os.Environment;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

import timber.log.Timber;

/** DownloadTaskImpl's helpers. */
public enum DownloadUtils {
  INSTANCE;

  /**
   * An immutable code and message pair; its constructor is package-private, so only this package
   * builds one.
   */
  public static final class Error {
    public final int code;
    public final String message;

    Error(int code, String message) {
      this.code = code;
      this.message = message;
    }
  }

  /** The app's external downloads directory, or "" while external storage is not mounted. */
  public String getDefaultSavePath(Context context) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // Callers must treat the empty string as no usable directory; the tests expect error 1100 in
      // that case.
      return "";
    }
    File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    // getExternalFilesDir may also return null, which gives the same empty string.
    return dir == null ? "" : dir.getAbsolutePath();
  }

  /**
   * The downloader's status to the module's: pending (1) or downloading (2) 1, succeeded (3) 2,
   * failed (-1) 3, paused (-2) 4, canceled (-4) 5, anything else 0.
   */
  public int convertStatus(int status) {
    switch (status) {
      case DownloadInfo.PENDING:
      case DownloadInfo.DOWNLOADING:
        return 1;
      case DownloadInfo.SUCCESSED:
        return 2;
      case DownloadInfo.FAILED:
        return 3;
      // For example PAUSED, -2, becomes 4, the status a paused DownloadStatusInfo carries.
      case DownloadInfo.PAUSED:
        return 4;
      case DownloadInfo.CANCELED:
        return 5;
      default:
        return 0;
    }
  }

  /** The module's code and message for a downloader failure; 1100 is error_no_file_path. */
  public Error parseError(BaseException e) {
    // A 404, thrown as HTTP_STATUS 1001, becomes 1101 "error_network".
    switch (e.errorCode) {
      case BaseException.HTTP_STATUS:
      case BaseException.CONNECTION:
        return new Error(1101, "error_network");
      case BaseException.MD5_MISMATCH:
      case BaseException.LENGTH_MISMATCH:
        return new Error(1102, "error_file_check");
      case BaseException.FILE:
        return new Error(1103, "error_file_io");
      case BaseException.NOT_WIFI:
        return new Error(1104, "error_not_wifi");
      default:
        return new Error(1199, "error_unknown");
    }
  }

  /** Result 0 for success, 1 for failure; no monitoring service is here, so it goes to the log. */
  public void reportResult(int result, String url) {
    reportResult(result, url, 0, "");
  }

  public void reportResult(int result, String url, int errorCode, String errorMsg) {
    // Output appears only once a Timber tree is planted, as DownloadExample does.
    Timber.tag("DownloadResult").i("result = %d, url = %s, errorCode = %d, errorMsg = %s",
        result, url, errorCode, errorMsg);
  }
}
