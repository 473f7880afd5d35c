/*
 * Handle to one download; queryDownloadInfo may return null, and subscribed listeners receive the
 * state changes these calls cause.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadTask {
    fun start()

    fun pause()

    fun delete(deleteFile: Boolean)

    fun queryDownloadInfo(): DownloadStatusInfo?

    /** Bytes a second, 0 for no limit. */
    fun setThrottleNetSpeed(throttleNetSpeed: Long)

    fun subscribe(downloadListener: IDownloadListener)
}
