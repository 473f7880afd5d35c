// Stand-in for the downloader library, written from its callers.
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.util.List;

import org.json.JSONObject;

/**
 * What Downloader.with() returns: it collects a task's options, and download() starts it.
 * taskKey, monitorScene and needSDKMonitor do nothing: no monitoring service is here.
 */
public class DownloadTask {
  private final Downloader downloader;
  private final DownloadInfo info = new DownloadInfo();
  private JSONObject setting;

  DownloadTask(Downloader downloader) {
    this.downloader = downloader;
  }

  public DownloadTask url(String url) { info.url = url; return this; }

  public DownloadTask taskKey(String taskKey) { return this; }

  public DownloadTask backUpUrls(List<String> urls) { info.backUpUrls = urls; return this; }

  public DownloadTask name(String name) { info.name = name; return this; }

  public DownloadTask savePath(String savePath) { info.savePath = savePath; return this; }

  public DownloadTask md5(String md5) { info.md5 = md5; return this; }

  public DownloadTask minProgressTimeMsInterval(int ms) {
    info.minProgressTimeMsInterval = ms;
    return this;
  }

  public DownloadTask retryCount(int count) { info.retryCount = count; return this; }

  public DownloadTask mainThreadListener(AbsDownloadListener l) { info.listener = l; return this; }

  public DownloadTask monitorScene(String scene) { return this; }

  public DownloadTask needSDKMonitor(boolean need) { return this; }

  public DownloadTask expectFileLength(long length) { info.expectFileLength = length; return this; }

  public DownloadTask onlyWifi(boolean onlyWifi) { info.onlyWifi = onlyWifi; return this; }

  public DownloadTask throttleNetSpeed(long speed) { info.throttleNetSpeed = speed; return this; }

  public DownloadTask downloadSetting(JSONObject json) { setting = json; return this; }

  public int download() {
    info.id = Downloader.getDownloadId(info.url, info.savePath);
    if (setting != null) {
      DownloadSetting.addTaskDownloadSetting(info.id, setting);
    }
    downloader.add(info);
    return info.id;
  }
}
