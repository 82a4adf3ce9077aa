package com.yr.comic

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun MainActivity.web() = findViewById<WebView>(R.id.web)
    private fun MainActivity.ad() = findViewById<View>(R.id.iv_ad)
    private fun MainActivity.skip() = findViewById<TextView>(R.id.tv_skip)
    private fun adAnswer(target: String, openType: Int = 1) =
        answer("open_popup_info" to mapOf("image" to url("/ad.png"), "url" to target, "open_type" to openType))

    @Test
    fun launchShowsMainLayoutWithImmersiveStatusBar() {
        val activity = launch(answer())
        assertSame(app, MApplication.instance)
        assertNotNull(activity.web())
        val window = activity.window
        assertNotNull(window.decorView.findViewById(R.id.translucent_view))
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        assertTrue(window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        val density = app.resources.displayMetrics.density
        val expected = SystemUtil.getStatusBarHeight() + (16 * density + 0.5f).toInt()
        assertEquals(expected, (activity.skip().layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test
    fun updateCheckSendsHeadersAndToastsErrors() {
        launch(MockResponse().setResponseCode(500))
        assertEquals("com.yr.comic", request.getHeader("package"))
        assertEquals("1.0.0", request.getHeader("version"))
        assertEquals("2", request.getHeader("devNum"))
        assertEquals("device-1", request.getHeader("deviceId"))
        assertEquals("", request.getHeader("channel"))
        assertEquals("Server Error", ShadowToast.getTextOfLatestToast())
        launch(MockResponse().setBody("""{"code":403,"message":"unknown package"}"""))
        assertEquals("unknown package", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homePageWithoutAdShowsAfterThreeSeconds() {
        val noImage = mapOf("image" to "", "url" to url("/promo"), "open_type" to 1)
        for (answer in listOf(answer(), answer("open_popup_info" to noImage))) {
            val activity = launch(answer)
            assertEquals(url("/home"), shadowOf(activity.web()).lastLoadedUrl)
            assertEquals(View.GONE, activity.ad().visibility)
            assertEquals(View.INVISIBLE, activity.web().visibility)
            looper.idleFor(Duration.ofSeconds(3))
            assertEquals(View.VISIBLE, activity.web().visibility)
        }
    }

    @Test
    fun adCountsDownThenShowsHomePage() {
        val activity = launch(adAnswer(url("/promo")))
        assertEquals(View.VISIBLE, activity.ad().visibility)
        assertEquals("Skip 5", activity.skip().text)
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals("Skip 1", activity.skip().text)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.ad().visibility)
        assertEquals(View.GONE, activity.skip().visibility)
        assertEquals(View.VISIBLE, activity.web().visibility)
        assertEquals(url("/home"), shadowOf(activity.web()).lastLoadedUrl)
    }

    @Test
    fun skipShowsHomePageAndStopsTheCountdown() {
        val activity = launch(adAnswer(url("/promo")))
        activity.skip().performClick()
        assertEquals(View.GONE, activity.ad().visibility)
        assertEquals(View.VISIBLE, activity.web().visibility)
        assertEquals(url("/home"), shadowOf(activity.web()).lastLoadedUrl)
        activity.web().loadUrl(url("/chapter"))
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(url("/chapter"), shadowOf(activity.web()).lastLoadedUrl)
    }

    @Test
    fun adTapOpensItsUrlByType() {
        var activity = launch(adAnswer(url("/promo")))
        activity.ad().performClick()
        assertEquals(url("/promo"), shadowOf(activity.web()).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.web().visibility)
        assertEquals(View.GONE, activity.skip().visibility)

        activity = launch(adAnswer("https://example.com/promo", 2))
        activity.ad().performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/promo", browser.dataString)

        for (target in listOf("", "comic://promo")) {
            activity = launch(adAnswer(target, 2))
            activity.ad().performClick()
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals(View.VISIBLE, activity.skip().visibility)
        }
    }

    @Test
    fun bridgeGivesAppParamsAndSetsStatusBarMode() {
        val activity = launch(answer())
        val bridge = shadowOf(activity.web()).getJavascriptInterface("android") as MainActivity.JsInterface
        val params = JSONObject(bridge.getAppParams())
        assertEquals("com.yr.comic", params.getString("packageName"))
        assertEquals("1.0.0", params.getString("versionName"))
        assertEquals(1, params.getInt("versionCode"))
        assertEquals(2, params.getInt("agent"))
        assertEquals("device-1", params.getString("deviceId"))
        assertEquals("", params.getString("channel"))
        assertTrue(bridge.getStatusBarHeight() > 0)
        val decor = activity.window.decorView
        bridge.setStatusBarDarkMode(false)
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        bridge.setStatusBarDarkMode(true)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
    }

    @Test
    fun backGoesBackInWebHistoryThenCloses() {
        val activity = launch(answer())
        shadowOf(activity.web()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web()).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
