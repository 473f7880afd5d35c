/*
 * Mutable fields that listener callbacks and queryDownloadInfo hand out; currentUrl can differ
 * from url once a backup URL is used, and extraErrorCode holds a lower-level code beside
 * errorCode.
 */
package com.bytedance.ttgame.module.download.api

/**
 * A task's state as reported to the caller. status: 1 downloading, 2 succeeded, 3 failed,
 * 4 paused, 5 deleted. progress runs from 0 to 1.
 */
class DownloadStatusInfo {
    var url: String? = null
    var currentUrl: String? = null
    var filePath: String? = null
    var fileName: String? = null
    var status: Int = 0
    var progress: Float = 0F
    var downloadedSize: Long = 0
    var totalSize: Long = 0
    var errorCode: Int = 0
    var errorMsg: String? = null
    var extraErrorCode: Int = 0
    var extraErrorMsg: String? = null
}
