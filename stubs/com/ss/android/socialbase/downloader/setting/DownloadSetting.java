// Stand-in for the downloader library, written from its callers.
package com.ss.android.socialbase.downloader.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Settings by task id; "force_check_file_length" = 1 makes the server's length be checked. */
public final class DownloadSetting {
  private static final Map<Integer, JSONObject> TASK_SETTINGS = new ConcurrentHashMap<>();

  public static void addTaskDownloadSetting(int id, JSONObject json) {
    TASK_SETTINGS.put(id, json);
  }

  public static boolean forceCheckFileLength(int id) {
    JSONObject json = TASK_SETTINGS.get(id);
    return json != null && json.optInt("force_check_file_length") == 1;
  }
}
