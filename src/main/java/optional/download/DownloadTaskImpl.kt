/*
 * Wraps one download, addressed by a fixed integer id, around the shared downloader instance for
 * the config's context. start() either restarts, resumes or leaves alone an existing record for
 * that id, and otherwise configures and launches a fresh download from the config. One mutable
 * status object is shared by every path that reports state: queryDownloadInfo(),
 * applyFailedStatus() and the callback adapter all overwrite it and hand out that same instance.
 * Downloader callbacks reach the subscribed listener only through the adapter. start() passes the
 * adapter when it launches a new download, while subscribe() attaches it to a record that already
 * exists.
 */
package optional.download

import android.net.Uri
import android.text.TextUtils

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.setting.DownloadSetting

import org.json.JSONObject

import timber.log.Timber

/**
 * The config can be swapped with setConfig, and start() reads it at call time, so a swap affects
 * the next start and every later downloader call that needs the context.
 */
class DownloadTaskImpl(downloadConfig: DownloadConfig, mId: Int) : IDownloadTask {
    private var config: DownloadConfig = downloadConfig
    private var listener: IDownloadListener? = null
    /**
     * A single instance is reused for every report, so listeners and callers of queryDownloadInfo
     * receive this same object, and a reference kept from an earlier report changes when the next
     * callback arrives.
     */
    private val statusInfo: DownloadStatusInfo = DownloadStatusInfo()

    /**
     * Every downloader call here uses this constructor id, not the id returned by download().
     */
    private var taskId: Int = mId

    fun getId() :Int{
        return this.taskId
    }

    fun setConfig(value : DownloadConfig) {
        this.config = value
    }

    fun getConfig(): DownloadConfig {
        return this.config
    }

    override fun start() {
        Timber.e("DownloadTask, start(), "+this)
        var filePath: String? = config.filePath

        // An empty configured path falls back to the default save path for the context.
        if (TextUtils.isEmpty(filePath)) {
            filePath = DownloadUtils.INSTANCE.getDefaultSavePath(config.context)
        }

        // If both are empty the task fails at once. The listener, if subscribed, gets onFailed
        // with error code 1100, and no downloader call is made.
        if (TextUtils.isEmpty(filePath)) {
            applyFailedStatus(config, listener)
            Timber.e("DownloadTask, start(), filePath is empty, return, "+this);
            return
        }

        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(taskId)
        if (downloadInfo != null) {
            Timber.e( "DownloadTask, start(), realStatus = "
                    + downloadInfo.getRealStatus() + ", "+this);

        }

        // An existing record is reused unless it counts as succeeded with its file gone. In that
        // case, or with no record, control falls through to a fresh download.
        if (downloadInfo != null && !Downloader.getInstance(config.context).isDownloadSuccessAndFileNotExist(downloadInfo)) {
            Timber.e("DownloadTask, start(), go into, realStatus = "
                    + downloadInfo.getRealStatus() + ", "+this)
            if (Downloader.getInstance(config.context).canResume(downloadInfo.getId())) {
                // Only these status values lead to restart or resume, and only when canResume
                // allows it. Any other value goes on to the downloading check.
                when (downloadInfo.status) {
                    -4, -1 -> {
                        Downloader.getInstance(config.context).restart(downloadInfo.getId())
                        Timber.e("DownloadTask, start(), restart task: "
                                + downloadInfo.getId() + ", realStatus = " + downloadInfo.getRealStatus() + ", return, "+this)
                        return
                    }
                    -2 -> {
                        Downloader.getInstance(config.context).resume(downloadInfo.getId())
                        Timber.e( "DownloadTask, start(), resume task: "
                                + downloadInfo.getId() + ", realStatus = " + downloadInfo.getRealStatus() + ", return, "+this)
                        return
                    }
                    else -> {
                    }
                }
            }

            // A record that is both in a downloading status and active in the downloader is left
            // alone, so a second start() does not launch a duplicate.
            if (downloadInfo.isDownloadingStatus()
                    && Downloader.getInstance(config.context).isDownloading(downloadInfo.id)) {
                Timber.e("DownloadTask, start(), is downloading, realStatus = "
                        + downloadInfo.getRealStatus() + ", return, "+this)
                return
            }
        }

        Timber.e("DownloadTask, start(), startDownload, "+this)
        val task = Downloader.with(config.context)
        Timber.e("DownloadTask, start(), url: "+ config.url+", "+this)
        task.url(config.url)
        task.taskKey(config.taskKey)
        // Backup urls are set only when the list is non-null and non-empty.
        if (!config.urlList.isNullOrEmpty()) {
            task.backUpUrls(config.urlList)
        }
        if (!config.fileName.isNullOrEmpty()) {
            task.name(config.fileName)
        } else {
            // Without a configured name, the last path segment of the url is used, so a url path
            // ending in pack.zip saves as pack.zip. A parse error is logged and the name is left
            // unset.
            try {
                val uri = Uri.parse(config.url)
                task.name(uri.lastPathSegment)
            } catch (t: Throwable) {
                Timber.e("DownloadTask, start(), parseNameFailed, errorMsg is "+t.message)
            }
        }

        Timber.e("DownloadTask, start(), filePath = $filePath, "+this)
        task.savePath(filePath)

        if (!config.md5Value.isNullOrEmpty()) {
            task.md5(config.md5Value)
        }
        // Progress callbacks come at most once per 1000 ms, failed attempts are retried up to
        // three times, and callbacks go to the adapter on the main thread.
        task.minProgressTimeMsInterval(1000)
        task.retryCount(3)
        task.mainThreadListener(listenerAdapter)
        task.monitorScene("GSDK")
        task.needSDKMonitor(true)
        task.expectFileLength(config.expectFileLength)
        task.onlyWifi(config.onlyWifi)
        task.throttleNetSpeed(config.throttleNetSpeed)
        // The same setting object is registered under taskId and attached to the builder.
        val json = buildDownloadSetting(config)
        DownloadSetting.addTaskDownloadSetting(taskId, json)
        task.downloadSetting(json)
        Timber.e("DownloadTask, start(), mId: "+taskId+", "+this )
        // The returned id is only logged; later calls keep using taskId.
        val id = task.download()
        Timber.e("DownloadTask, start(), doDownload, task id: "+id+", $this")
    }

    override fun pause() {
        Timber.e("DownloadTask, pause()")
        // Pausing produces the adapter's onPause callback only if the adapter is attached to this
        // id.
        Downloader.getInstance(config.context).pause(taskId)
    }

    override fun delete(deleteFile: Boolean) {
        Timber.e("DownloadTask, delete($deleteFile)")
        // deleteFile is passed through to cancel; the resulting cancel callback reaches the
        // listener as onDelete.
        Downloader.getInstance(config.context).cancel(taskId, deleteFile)
    }

    /**
     * Returns null when the downloader has no record for taskId. Otherwise it refreshes the shared
     * status object from the record and returns it. Parsed and raw error fields are filled only
     * when convertStatus yields 3 and a failure exception is present; in every other case they are
     * reset to 0 and empty strings.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val info = Downloader.getInstance(config.context).getDownloadInfo(taskId)
        if (info != null) {
            val status = DownloadUtils.INSTANCE.convertStatus(info.status)
            val e = info.failedException
            if (status == 3 && e != null) {
                val error = DownloadUtils.INSTANCE.parseError(e)
                updateStatusWithError(status, info, error.code, error.message, e.errorCode, e.errorMessage)
            } else {
                updateStatus(status, info)
            }
            return statusInfo
        } else {
            return null
        }
    }

    /**
     * Applies to the running task; config.throttleNetSpeed is only read when start() builds a
     * download.
     */
    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        Downloader.getInstance(config.context).setThrottleNetSpeed(taskId, throttleNetSpeed)
    }

    /**
     * The adapter is attached only when a reusable record exists, by the same rule start() uses.
     * The listener is stored in every case, and the adapter reads it at each callback, so
     * replacing it redirects later callbacks.
     */
    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.e("DownloadTask, subscribe")
        val info = Downloader.getInstance(config.context).getDownloadInfo(taskId)
        if (info != null && !Downloader.getInstance(config.context).isDownloadSuccessAndFileNotExist(info)) {
            Timber.e("DownloadTask, subscribe, setMainThreadListener, listener = $listenerAdapter")
            Downloader.getInstance(config.context).setMainThreadListener(taskId, listenerAdapter)
        }
        this.listener = downloadListener
    }

    /**
     * Callbacks still reach the adapter afterwards but are no longer forwarded.
     */
    fun unSubscribe() {
        Timber.e("DownloadTask, unSubscribe()")
        this.listener = null
    }

    /**
     * Clears every field, then fills url, name and path from the config; with a null config they
     * stay empty. Status 3 is the same value the failure callback writes.
     */
    private fun applyFailedStatus(config: DownloadConfig?, listener: IDownloadListener?) {
        statusInfo.url = ""
        statusInfo.status = 3
        statusInfo.progress = 0F
        statusInfo.currentUrl = ""
        statusInfo.filePath = ""
        statusInfo.fileName = ""
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        statusInfo.downloadedSize = 0
        statusInfo.totalSize = 0
        statusInfo.extraErrorCode = 0
        statusInfo.extraErrorMsg = ""
        config?.let {
            statusInfo.url =  it.url
            statusInfo.fileName = it.fileName
            statusInfo.filePath = it.filePath
            statusInfo.currentUrl = it.url
        }
        listener?.onFailed(statusInfo)
    }

    /**
     * force_check_file_length is written as 1 when preCheckFileLength is set and 0 otherwise.
     */
    private fun buildDownloadSetting(config:DownloadConfig) : JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)
        return jsonObject
    }

    /**
     * Passing zero and empty strings clears any error left from an earlier failure.
     */
    private fun updateStatus(status: Int, info: DownloadInfo?) {
        updateStatusWithError(status, info, 0, "", 0, "")
    }

    /**
     * Writes status and error fields unconditionally, and record fields only when info is
     * non-null. Progress is curBytes over totalBytes, so 512 of 2048 bytes gives 0.25. With
     * totalBytes of 0 the previous progress is kept and no division happens.
     */
    private fun updateStatusWithError(
            status: Int, info: DownloadInfo?, errorCode: Int,
            errorMsg: String?, extraErrorCode: Int, extraErrorMsg: String?) {
        statusInfo.status = status
        info?.let {
            statusInfo.url =  it.url
            statusInfo.currentUrl = it.connectionUrl
            statusInfo.filePath = it.savePath
            statusInfo.fileName = it.name
            statusInfo.downloadedSize = it.curBytes
            statusInfo.totalSize = it.totalBytes
            if (it.totalBytes != 0L) {
                statusInfo.progress = (it.curBytes * 1.0 / it.totalBytes).toFloat()
            }
        }
        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    // Forwards downloader callbacks to the subscribed listener.
    private val listenerAdapter: AbsDownloadListener = object : AbsDownloadListener() {
        // Each callback writes a fixed status: 1 on start and progress, 4 on pause, 5 on cancel, 2
        // on success, 3 on failure.
        override fun onStart(entity: DownloadInfo) {
            Timber.e("DownloadTask, AbsDownloadListener#onStart, url = ${entity.url}, status = ${entity.status}, curBytes = ${entity.curBytes}, totalBytes = ${entity.totalBytes}, DownloadTask(id = $taskId, url = ${config.url})")
            super.onStart(entity)
            updateStatus(1, entity)
            if (listener != null) {
                listener!!.onStart(statusInfo)
            }
        }

        // Only the status, connection url, byte counts and progress are updated, so error fields
        // and the file name keep whatever the last full update wrote.
        override fun onProgress(entity: DownloadInfo) {
            super.onProgress(entity)
            statusInfo.status = 1
            statusInfo.currentUrl = entity.connectionUrl
            statusInfo.downloadedSize = entity.curBytes
            statusInfo.totalSize = entity.totalBytes
            if (entity.totalBytes != 0L) {
                statusInfo.progress = (entity.curBytes * 1.0 / entity.totalBytes).toFloat()
            }
            if (listener != null) {
                listener!!.onProgress(statusInfo)
            }
        }

        override fun onPause(entity: DownloadInfo?) {
            Timber.e("DownloadTask, AbsDownloadListener#onPause, url = ${entity?.url}, status = ${entity?.status}, curBytes = ${entity?.curBytes}, totalBytes = ${entity?.totalBytes}, DownloadTask(id = $taskId, url = ${config.url})")
            super.onPause(entity)
            updateStatus(4, entity)
            if (listener != null) {
                listener!!.onPause(statusInfo)
            }
        }

        // A cancel is reported to the listener as onDelete.
        override fun onCanceled(entity: DownloadInfo?) {
            Timber.e("DownloadTask, AbsDownloadListener#onCanceled, url = ${entity?.url}, status = ${entity?.status}, curBytes = ${entity?.curBytes}, totalBytes = ${entity?.totalBytes}, DownloadTask(id = $taskId, url = ${config.url})")
            super.onCanceled(entity)
            updateStatus(5, entity)
            if (listener != null) {
                listener!!.onDelete(statusInfo)
            }
        }

        override fun onSuccessed(entity: DownloadInfo) {
            Timber.e("DownloadTask, AbsDownloadListener#onSuccessed, url = ${entity.url}, status = ${entity.status}, curBytes = ${entity.curBytes}, totalBytes = ${entity.totalBytes}, DownloadTask(id = $taskId, url = ${config.url})")
            super.onSuccessed(entity)
            updateStatus(2, entity)
            // Progress is forced to 1 after updateStatus, even if totalBytes was 0 or the byte
            // counts differ.
            statusInfo.progress = 1F
            if (listener != null) {
                listener!!.onSuccess(statusInfo)
            }
            DownloadUtils.INSTANCE.reportResult(0, entity.connectionUrl)
        }

        override fun onFailed(entity: DownloadInfo, e: BaseException) {
            Timber.tag("DownloadHelper")
                .e( "DownloadTask, AbsDownloadListener#onFailed, url = ${entity.url}, " +
                        "errorCode = ${e.errorCode}, errorMsg = ${e.errorMessage}, curBytes = ${entity.curBytes}, " +
                        "totalBytes = ${entity.totalBytes}, curBytes = ${entity.curBytes}, totalBytes = ${entity.totalBytes}, " +
                        "DownloadTask(id = $taskId, url = ${config.url})"
            )
            super.onFailed(entity, e)
            // The result is reported before the status is updated. The stored status then carries
            // both the parsed code and message and the exception's raw ones.
            DownloadUtils.INSTANCE.reportResult(1, entity.connectionUrl, e.errorCode,e.errorMessage)
            val error = DownloadUtils.INSTANCE.parseError(e)
            updateStatusWithError(
                3, entity, error.code, error.message,
                e.errorCode, e.errorMessage
            )
            if (listener != null) {
                listener!!.onFailed(statusInfo)
            }
        }
    }

    override fun toString(): String {
        return "DownloadTask(id=$taskId, url=${config.url})"
    }
}
