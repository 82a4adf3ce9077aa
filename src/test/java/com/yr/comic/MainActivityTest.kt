package com.yr.comic

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun launchShowsMainLayoutWithImmersiveStatusBar() {
        val activity = launch(answer())
        assertSame(app, MApplication.instance)
        assertNotNull(activity.findViewById(R.id.web))
        val window = activity.window
        assertNotNull(window.decorView.findViewById(R.id.translucent_view))
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        assertTrue(window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        val skip = activity.findViewById<TextView>(R.id.tv_skip)
        val density = app.resources.displayMetrics.density
        val expected = SystemUtil.getStatusBarHeight() + (16 * density + 0.5f).toInt()
        assertEquals(expected, (skip.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test
    fun homePageWithoutAdShowsAfterThreeSeconds() {
        val activity = launch(answer())
        val web = activity.findViewById<WebView>(R.id.web)
        assertEquals(url("/home"), shadowOf(web).lastLoadedUrl)
        assertEquals(View.INVISIBLE, web.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, web.visibility)
    }
}
