// Stand-in for the downloader library, written from its callers.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Downloads over HTTP, one worker thread a task, and keeps the records in memory for the life of
 * the process. Callbacks are posted on the main looper to the task's listener.
 */
public class Downloader {
  private static Downloader instance;

  private final Map<Integer, DownloadInfo> records = new ConcurrentHashMap<>();
  private volatile Context context;

  public static synchronized Downloader getInstance(Context context) {
    if (instance == null) {
      instance = new Downloader();
    }
    instance.context = context.getApplicationContext();
    return instance;
  }

  public static DownloadTask with(Context context) {
    return new DownloadTask(getInstance(context));
  }

  /** A task's id: a stable function of its url and save directory. */
  public static int getDownloadId(String url, String savePath) {
    return Objects.hash(url, savePath);
  }

  public DownloadInfo getDownloadInfo(int id) {
    return records.get(id);
  }

  public boolean isDownloading(int id) {
    DownloadInfo info = records.get(id);
    return info != null && info.worker != null;
  }

  public boolean canResume(int id) {
    DownloadInfo info = records.get(id);
    return info != null && (info.status == DownloadInfo.FAILED
        || info.status == DownloadInfo.PAUSED || info.status == DownloadInfo.CANCELED);
  }

  public boolean isDownloadSuccessAndFileNotExist(DownloadInfo info) {
    return info.status == DownloadInfo.SUCCESSED && !new File(info.savePath, info.name).exists();
  }

  public void resume(int id) {
    run(records.get(id));
  }

  public void restart(int id) {
    DownloadInfo info = records.get(id);
    info.curBytes = 0;
    run(info);
  }

  /** The worker stops and the partial file stays. */
  public void pause(int id) {
    DownloadInfo info = records.get(id);
    if (info != null && halt(info)) {
      info.status = DownloadInfo.PAUSED;
      post(info, l -> l.onPause(info));
    }
  }

  public void cancel(int id, boolean deleteFile) {
    DownloadInfo info = records.get(id);
    if (info == null) {
      return;
    }
    halt(info);
    info.status = DownloadInfo.CANCELED;
    if (deleteFile) {
      new File(info.savePath, info.name).delete();
    }
    post(info, l -> l.onCanceled(info));
  }

  public void setThrottleNetSpeed(int id, long speed) {
    DownloadInfo info = records.get(id);
    if (info != null) {
      info.throttleNetSpeed = speed;
    }
  }

  public void setMainThreadListener(int id, AbsDownloadListener listener) {
    DownloadInfo info = records.get(id);
    if (info != null) {
      info.listener = listener;
    }
  }

  void add(DownloadInfo info) {
    records.put(info.id, info);
    run(info);
  }

  private void run(DownloadInfo info) {
    info.status = DownloadInfo.PENDING;
    info.failedException = null;
    info.worker = new Thread(() -> work(info));
    info.worker.start();
  }

  /** Stops the task's worker and waits for it; false when none ran. */
  private boolean halt(DownloadInfo info) {
    Thread worker;
    synchronized (info) {
      worker = info.worker;
      info.worker = null;
    }
    if (worker == null) {
      return false;
    }
    worker.interrupt();
    try {
      worker.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return true;
  }

  /** The worker's last step; false when the task was stopped meanwhile. */
  private boolean finish(DownloadInfo info, int status, BaseException error) {
    synchronized (info) {
      if (info.worker != Thread.currentThread()) {
        return false;
      }
      info.worker = null;
      info.failedException = error;
      info.status = status;
      return true;
    }
  }

  private void work(DownloadInfo info) {
    BaseException error = null;
    List<String> urls = new ArrayList<>();
    urls.add(info.url);
    if (info.backUpUrls != null) {
      urls.addAll(info.backUpUrls);
    }
    if (info.onlyWifi && !onWifi()) {
      error = new BaseException(BaseException.NOT_WIFI, "not on wifi");
      urls.clear();
    }
    for (String url : urls) {
      for (int i = 0; i < Math.max(1, info.retryCount); i++) {
        try {
          transfer(info, url);
          if (finish(info, DownloadInfo.SUCCESSED, null)) {
            post(info, l -> l.onSuccessed(info));
          }
          return;
        } catch (BaseException e) {
          error = e;
        }
        if (info.worker != Thread.currentThread()) {
          return;
        }
      }
    }
    BaseException e = error;
    if (finish(info, DownloadInfo.FAILED, e)) {
      post(info, l -> l.onFailed(info, e));
    }
  }

  /** Returns when the file is whole or the task was stopped; resumes with a Range request. */
  private void transfer(DownloadInfo info, String url) throws BaseException {
    info.connectionUrl = url;
    File file = new File(info.savePath, info.name);
    long from = file.exists() ? info.curBytes : 0;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      if (from > 0) {
        connection.setRequestProperty("Range", "bytes=" + from + "-");
      }
      int code = connection.getResponseCode();
      if (code >= 400) {
        throw new BaseException(BaseException.HTTP_STATUS, "http status " + code);
      }
      if (code != HttpURLConnection.HTTP_PARTIAL) {
        from = 0;
      }
      info.totalBytes = from + connection.getContentLengthLong();
      if (info.totalBytes != info.expectFileLength && DownloadSetting.forceCheckFileLength(info.id)) {
        throw new BaseException(BaseException.LENGTH_MISMATCH,
            "length " + info.totalBytes + ", expected " + info.expectFileLength);
      }
      info.curBytes = from;
      info.status = DownloadInfo.DOWNLOADING;
      post(info, l -> l.onStart(info));
      file.getParentFile().mkdirs();
      long lastProgress = 0;
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(file, from > 0)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (info.worker != Thread.currentThread()) {
            return;
          }
          out.write(buffer, 0, n);
          info.curBytes += n;
          long now = System.currentTimeMillis();
          if (now - lastProgress >= info.minProgressTimeMsInterval) {
            lastProgress = now;
            post(info, l -> l.onProgress(info));
          }
          long speed = info.throttleNetSpeed;
          if (speed > 0) {
            Thread.sleep(n * 1000L / speed);
          }
        }
      }
      if (info.md5 != null && !info.md5.equalsIgnoreCase(String.format("%032x", new BigInteger(1,
          MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))))) {
        file.delete();
        info.curBytes = 0;
        throw new BaseException(BaseException.MD5_MISMATCH, "md5 mismatch");
      }
    } catch (InterruptedException e) {
      // halted while throttled
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (FileNotFoundException e) {
      throw new BaseException(BaseException.FILE, e.toString());
    } catch (IOException e) {
      throw new BaseException(BaseException.CONNECTION, e.toString());
    }
  }

  private boolean onWifi() {
    NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
  }

  private void post(DownloadInfo info, Consumer<AbsDownloadListener> call) {
    new Handler(Looper.getMainLooper()).post(() -> {
      AbsDownloadListener listener = info.listener;
      if (listener != null) {
        call.accept(listener);
      }
    });
  }
}
