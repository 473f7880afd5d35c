/*
 * Checks the download task end to end against a local HTTP server. The server serves 100,000
 * seeded random bytes at /data.bin, returns 404 elsewhere, and answers a "bytes=N-" Range with 206
 * and the tail. Each listener appends "callback status" strings to a list and keeps the latest
 * info in last. await idles the main looper until an expected string appears or 20 s pass. Each
 * config gets a fresh temporary directory, and files are compared byte for byte with the served
 * data.
 */
package optional.download

import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.os.Environment
import android.os.Looper
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class DownloadTaskImplTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The fixed seed gives the same bytes every run; at a 50,000 bytes-a-second throttle the whole
     * file takes about 2 s.
     */
    private val data = Random(1).nextBytes(100_000)
    private var ranges = 0
    private val calls = mutableListOf<String>()
    private var last = DownloadStatusInfo()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")?.also { ranges++ }
            // "bytes=40960-" gives 40960; with no header, from is 0.
            val from = range?.substringAfter("=")?.substringBefore("-")?.toInt() ?: 0
            if (ex.requestURI.path != "/data.bin") ex.sendResponseHeaders(404, -1) else {
                // Sends only the tail: from 40,960 the length is 59,040 and the status 206, so a
                // resumed total still adds up to 100,000.
                ex.sendResponseHeaders(if (range == null) 200 else 206, data.size - from + 0L)
                ex.responseBody.write(data, from, data.size - from)
            }
            ex.close()
        }
        start()
    }

    @After fun stopServer() = server.stop(0)

    private fun url(path: String = "data.bin") = "http://127.0.0.1:${server.address.port}/$path"

    private fun config(path: String = "data.bin") = DownloadConfig(app, url(path), filePath = tmp.newFolder().path)

    private fun task(config: DownloadConfig, into: MutableList<String> = calls) =
        DownloadTaskImpl(config, Downloader.getDownloadId(config.url, config.filePath)).apply {
            subscribe(object : IDownloadListener {
                // Stores entries such as "onPause 4", the exact text that await and the assertions
                // match.
                fun add(name: String, info: DownloadStatusInfo) { last = info; into += "$name ${info.status}" }
                override fun onStart(info: DownloadStatusInfo) = add("onStart", info)
                override fun onProgress(info: DownloadStatusInfo) = add("onProgress", info)
                override fun onPause(info: DownloadStatusInfo) = add("onPause", info)
                override fun onDelete(info: DownloadStatusInfo) = add("onDelete", info)
                override fun onSuccess(info: DownloadStatusInfo) = add("onSuccess", info)
                override fun onFailed(info: DownloadStatusInfo) = add("onFailed", info)
            })
        }

    private fun await(call: String, into: List<String> = calls) {
        val end = System.currentTimeMillis() + 20_000
        while (call !in into) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("no $call in $into", System.currentTimeMillis() < end)
        }
    }

    private fun download(task: DownloadTaskImpl, call: String = "onSuccess 2"): DownloadStatusInfo? {
        // Cleared first so await cannot match an entry left by an earlier run of the same task,
        // such as the first "onSuccess 2" in the delete test.
        calls.clear()
        task.start()
        await(call)
        return task.queryDownloadInfo()
    }

    private fun assertFile(config: DownloadConfig, name: String = "data.bin") =
        assertArrayEquals(data, File(config.filePath, name).readBytes())

    @Test fun downloadsUnderTheUrlsLastSegment() {
        val config = config()
        val info = download(task(config))!!
        assertFile(config)
        // Exactly one onProgress is expected, so the whole unthrottled transfer must fit within
        // one progress interval after the first chunk.
        assertEquals(listOf("onStart 1", "onProgress 1", "onSuccess 2"), calls)
        assertEquals(listOf(2, 1F), listOf(info.status, info.progress))
        assertNull(DownloadTaskImpl(config, 1).queryDownloadInfo())
    }

    @Test fun withoutFilePathUsesExternalStorageOrFails() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        val config = DownloadConfig(app, url(), fileName = "a.bin")
        task(config).start()
        // Checked without idling, so the failure must be reported during start() itself, not
        // posted.
        assertEquals(listOf("onFailed 3"), calls)
        assertEquals(listOf(1100, "error_no_file_path", url(), "a.bin"),
            listOf(last.errorCode, last.errorMsg, last.url, last.fileName))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        download(task(config))
        // filePath was null while downloading; it is set afterwards only so assertFile looks in
        // the default directory.
        assertFile(config.apply { filePath = DownloadUtils.INSTANCE.getDefaultSavePath(app) }, "a.bin")
    }

    @Test fun pauseThenStartResumesWithARange() {
        val config = config().apply { throttleNetSpeed = 50_000 }
        val task = task(config)
        download(task, "onProgress 1")
        task.pause()
        await("onPause 4")
        assertEquals(4, task.queryDownloadInfo()!!.status)
        task.setThrottleNetSpeed(0)
        download(task)
        // One Range request in all: the first run sent none, and the resume asked only for the
        // remaining bytes.
        assertEquals(1, ranges)
        assertFile(config)
    }

    @Test fun deleteRemovesTheFileAndAGoneFileIsDownloadedAgain() {
        val config = config()
        val task = task(config)
        download(task)
        task.delete(true)
        await("onDelete 5")
        assertFalse(File(config.filePath, "data.bin").exists())
        download(task)
        assertFile(config)
        // The record still says succeeded but the file is gone, so the next start must fetch it
        // again.
        File(config.filePath, "data.bin").delete()
        download(task)
        assertFile(config)
    }

    @Test fun httpErrorFailsAndBackupUrlIsTried() {
        val info = download(task(config("missing")), "onFailed 3")!!
        // The 404 raises HTTP_STATUS 1001, reported as extraErrorCode beside the mapped 1101.
        assertEquals(listOf(3, 1101, 1001), listOf(info.status, info.errorCode, info.extraErrorCode))
        // fileName is set because the URL's last segment is "missing", which would otherwise name
        // the file.
        val config = config("missing").apply { fileName = "data.bin"; urlList = listOf(url()) }
        assertEquals(url(), download(task(config))!!.currentUrl)
        assertFile(config)
    }

    @Test fun md5AndLengthAreChecked() {
        assertEquals(1003, download(task(config().apply { md5Value = "0" }), "onFailed 3")!!.extraErrorCode)
        val wrong = config().apply { expectFileLength = 1; preCheckFileLength = true }
        assertEquals(1004, download(task(wrong), "onFailed 3")!!.extraErrorCode)
        download(task(config().apply { expectFileLength = 100_000; preCheckFileLength = true }))
    }

    @Test fun secondSubscriberGetsTheRunningDownloadUntilUnsubscribed() {
        val config = config().apply { throttleNetSpeed = 50_000 }
        download(task(config), "onProgress 1")
        val second = mutableListOf<String>()
        // A second task for the same config gets the same id. It is never started, yet the test
        // expects it to receive the running download's callbacks while the first listener no
        // longer gets onSuccess.
        val task = task(config, second)
        await("onSuccess 2", second)
        assertFalse("onSuccess 2" in calls)
        // After unSubscribe, the delete's callback must not reach second, so its last entry stays
        // "onSuccess 2".
        task.unSubscribe()
        task.delete(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onSuccess 2", second.last())
    }

    @Test fun setThrottleNetSpeedSlowsARunningDownload() {
        val task = task(config().apply { throttleNetSpeed = 50_000 })
        download(task, "onProgress 1")
        val start = System.currentTimeMillis()
        task.setThrottleNetSpeed(20_000)
        await("onSuccess 2")
        // At 20,000 bytes a second the remaining 90,000 or so bytes take about 4.5 s. Unslowed at
        // 50,000, the whole file takes 2 s. So 2,500 ms shows the new limit was applied
        // mid-download.
        assertTrue(System.currentTimeMillis() - start >= 2_500)
    }

    @Test fun onlyWifiNeedsWifi() {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun network(type: Int) = manager.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED))
        network(ConnectivityManager.TYPE_MOBILE)
        val task = task(config().apply { onlyWifi = true })
        assertEquals(1006, download(task, "onFailed 3")!!.extraErrorCode)
        network(ConnectivityManager.TYPE_WIFI)
        download(task)
    }
}
