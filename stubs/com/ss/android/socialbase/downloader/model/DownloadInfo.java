// Stand-in for the downloader library, written from its callers.
package com.ss.android.socialbase.downloader.model;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;

import java.util.List;

/** A task's options and record, kept in memory by Downloader; Kotlin reads the fields. */
public class DownloadInfo {
  public static final int PENDING = 1;
  public static final int DOWNLOADING = 2;
  public static final int SUCCESSED = 3;
  public static final int FAILED = -1;
  public static final int PAUSED = -2;
  public static final int CANCELED = -4;

  public int id;
  public String url;
  public List<String> backUpUrls;
  public String name;
  public String savePath;
  public String md5;
  public int minProgressTimeMsInterval;
  public int retryCount;
  public long expectFileLength;
  public boolean onlyWifi;
  public volatile long throttleNetSpeed;
  public volatile AbsDownloadListener listener;
  public volatile Thread worker;
  public volatile int status;
  public volatile String connectionUrl;
  public volatile long curBytes;
  public volatile long totalBytes;
  public volatile BaseException failedException;

  public int getId() {
    return id;
  }

  public int getRealStatus() {
    return status;
  }

  public boolean isDownloadingStatus() {
    return status == PENDING || status == DOWNLOADING;
  }
}
