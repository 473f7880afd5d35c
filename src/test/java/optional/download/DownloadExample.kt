/*
 * Downloads one real URL by hand inside Robolectric, printing each listener callback and the final
 * queried state. The task gets the id Downloader computes from the URL and directory. Callbacks
 * are posted to the main looper, and the test thread keeps idling that looper until success or
 * failure sets done.
 */
package optional.download

import android.os.Looper
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** The app's part: mvn -B test -Dtest=DownloadExample -Durl=URL -Ddir=DIR */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    private var done = false

    private fun print(name: String, info: DownloadStatusInfo) = println(
        "$name: status=${info.status}, progress=${info.progress}, ${info.downloadedSize}/${info.totalSize}, " +
            "error=${info.errorCode}/${info.errorMsg}, extra=${info.extraErrorCode}/${info.extraErrorMsg}")

    @Test fun download() {
        // Routes android.util.Log, where Timber's DebugTree writes, to stdout so the
        // DownloadResult lines show.
        ShadowLog.stream = System.out
        Timber.plant(Timber.DebugTree())
        // Both -Durl and -Ddir must be given; a missing one is read as null.
        val (url, dir) = listOf(System.getProperty("url"), System.getProperty("dir"))
        val task = DownloadTaskImpl(DownloadConfig(RuntimeEnvironment.getApplication(), url, filePath = dir),
            Downloader.getDownloadId(url, dir))
        task.subscribe(object : IDownloadListener {
            override fun onStart(info: DownloadStatusInfo) = print("onStart", info)
            override fun onProgress(info: DownloadStatusInfo) = print("onProgress", info)
            override fun onPause(info: DownloadStatusInfo) = print("onPause", info)
            override fun onDelete(info: DownloadStatusInfo) = print("onDelete", info)
            override fun onSuccess(info: DownloadStatusInfo) { print("onSuccess", info); done = true }
            override fun onFailed(info: DownloadStatusInfo) { print("onFailed", info); done = true }
        })
        task.start()
        // No timeout: a download that never succeeds or fails keeps this loop running.
        while (!done) shadowOf(Looper.getMainLooper()).idle()
        // !! throws if no record exists for the id.
        print("queryDownloadInfo", task.queryDownloadInfo()!!)
    }
}
