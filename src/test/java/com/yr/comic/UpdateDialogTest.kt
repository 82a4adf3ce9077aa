package com.yr.comic

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UpdateDialogTest : AppTest() {
    private val apk = "release bytes".toByteArray()
    private val md5 = BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)).toString(16).padStart(32, '0')
    private val apkFile get() = File(app.externalCacheDir, "comic_com.yr.comic1.1.0.apk")

    private fun dialog() = ShadowDialog.getLatestDialog() as UpdateDialog
    private fun text(id: Int) = dialog().findViewById<TextView>(id)
    private fun string(id: Int) = app.getString(id)
    private fun installer() = shadowOf(app).nextStartedActivity.also {
        assertEquals("application/vnd.android.package-archive", it.type)
        assertEquals("com.yr.comic.fileprovider", it.data!!.authority)
        assertTrue(it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun promptShowsOnlyForAnUpdateWithApk() {
        for (change in listOf("update" to 0, "apk_file_url" to "", "up_mode" to 2)) {
            launch(answer(change))
            assertNull(ShadowDialog.getLatestDialog())
        }
        launch(answer("up_mode" to 3))
        assertTrue(dialog().isShowing)
        assertEquals("Faster pages", text(R.id.tv_update_log).text)
    }

    @Test
    fun forcedPromptCannotBeClosedOtherwiseItCan() {
        launch(answer("constraint" to true))
        val forced = dialog()
        assertEquals(View.GONE, text(R.id.tv_close).visibility)
        assertFalse(shadowOf(forced).isCancelable || shadowOf(forced).isCancelableOnTouchOutside)
        forced.onBackPressed()
        assertTrue(forced.isShowing)

        launch(answer())
        assertTrue(shadowOf(dialog()).isCancelable && shadowOf(dialog()).isCancelableOnTouchOutside)
        text(R.id.tv_close).performClick()
        assertFalse(dialog().isShowing)
    }

    @Test
    fun downloadIsCheckedThenInstalled() {
        routes["/app.apk"] = MockResponse().setBody(Buffer().write(apk))
        launch(answer("md5_code" to md5))
        val update = text(R.id.tv_update)
        update.performClick()
        assertEquals("Downloading 0%", update.text)
        awaitMain { update.text == string(R.string.install_now) }
        assertArrayEquals(apk, apkFile.readBytes())
        // Installs from this app are not allowed yet: the settings screen.
        assertEquals(string(R.string.update_permission_install), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.yr.comic", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        update.performClick()
        installer()
    }

    @Test
    fun wrongOrFailedDownloadIsDroppedAndCanBeRetried() {
        routes["/app.apk"] = MockResponse().setBody("tampered")
        launch(answer("md5_code" to md5))
        val update = text(R.id.tv_update)
        for (toasts in 1..2) {
            update.performClick()
            awaitMain { ShadowToast.shownToastCount() == toasts }
            assertEquals(string(R.string.update_failed), ShadowToast.getTextOfLatestToast())
            assertEquals(string(R.string.update_now), update.text)
            assertFalse(apkFile.exists())
            routes.remove("/app.apk")
        }
        update.performClick()
        assertEquals("Downloading 0%", update.text)
        awaitMain { ShadowToast.shownToastCount() == 3 }
    }

    @Test
    fun cachedApkIsInstalledAndStaleOneDeleted() {
        apkFile.writeBytes(apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch(answer("md5_code" to md5))
        val update = text(R.id.tv_update)
        assertEquals(string(R.string.install_now), update.text)
        update.performClick()
        installer()
        // A tap checks the file again.
        apkFile.writeText("changed")
        update.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(string(R.string.update_now), update.text)

        launch(answer("md5_code" to md5))
        assertFalse(apkFile.exists())
        assertEquals(string(R.string.update_now), text(R.id.tv_update).text)
    }

    @Test
    fun otherTypesOpenAnHttpUrlInTheBrowser() {
        launch(answer("type" to 2, "apk_file_url" to "https://example.com/app.apk"))
        text(R.id.tv_update).performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/app.apk", browser.dataString)

        launch(answer("type" to 2, "apk_file_url" to "market://details?id=com.yr.comic"))
        text(R.id.tv_update).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
