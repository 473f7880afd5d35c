package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * What a caller asks to download. filePath is the directory to save into; urlList holds backup
 * URLs; throttleNetSpeed is in bytes a second, 0 for no limit.
 */
class DownloadConfig(
    var context: Context,
    var url: String,
    var taskKey: String? = null,
    var urlList: List<String>? = null,
    var filePath: String? = null,
    var fileName: String? = null,
    var md5Value: String? = null,
    var expectFileLength: Long = 0,
    var throttleNetSpeed: Long = 0,
    var onlyWifi: Boolean = false,
    var preCheckFileLength: Boolean = false,
)
