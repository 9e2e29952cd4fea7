/*
 * Drives AppUpdateManager against Robolectric's fake DownloadManager to check what happens when a
 * download ends. Each test calls startUpdate and finds the queued request through
 * manager.downloadId. It then sets the request's outcome on the shadow and polls with waitFor
 * while the main looper runs. The test passes when the expected effect appears: an installer
 * intent, an error toast or a cleared dialog.
 */
package app.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = AppUpdateManager(activity)

    /** Starts a download of [url] and gives it [status] on the fake DownloadManager. */
    private fun download(url: String, status: Int) {
        manager.startUpdate(url)
        val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Looking the request up by the id the manager kept also confirms that the download was
        // queued under that id.
        val request = shadowOf(shadowOf(downloads).getRequest(manager.downloadId))
        assertEquals(Uri.parse(url), request.uri)
        // Sizes of 100 of 100 make the download look complete before its status is set.
        request.totalSize = 100
        request.bytesSoFar = 100
        request.status = status
    }

    /**
     * Runs up to 100 rounds. Each round advances the main looper's clock by 100 ms, then sleeps 20
     * ms of real time for work on other threads. Returns the first non-null value, or null after
     * roughly 12 s of real time.
     */
    private fun <T> waitFor(read: () -> T?): T? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            read()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun finishedDownloadIsHandedToTheInstaller() {
        download("http://127.0.0.1/app.apk", DownloadManager.STATUS_SUCCESSFUL)
        val install = waitFor { shadowOf(activity).nextStartedActivity }
        assertNotNull("installer not started", install)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertNotNull(install.data)
    }

    @Test
    fun failedDownloadShowsTheError() {
        download("http://127.0.0.1/app.apk", DownloadManager.STATUS_FAILED)
        assertEquals("Download failed. Please try again.", waitFor { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun removedDownloadClosesTheProgressDialog() {
        manager.startUpdate("http://127.0.0.1/app.apk")
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(manager.downloadId)
        // The download is removed without any status being set. The lambda maps a cleared dialog
        // to true so that waitFor has a non-null value to stop on.
        assertNotNull("dialog still up", waitFor { if (manager.dialog == null) true else null })
    }
}
