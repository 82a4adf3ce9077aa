package com.yr.comic

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, the way a launcher does, and prints what the screen
 * shows. Not a test: scripts/start.sh runs it with update.url pointed at the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // The device's part: an Android ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Real time for the network threads (update answer, ad image), then the looper's clock.
        repeat(100) {
            Thread.sleep(30)
            looper.idle()
        }
        show(activity, "after the update answer")
        looper.idleFor(Duration.ofSeconds(6))
        show(activity, "6 s later")
    }

    private fun show(activity: Activity, moment: String) {
        println("== screen, $moment")
        printViews(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog ${it.javaClass.simpleName}:")
            printViews(it.window!!.decorView)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: $it") }
    }

    /** Prints the visible views, other than layouts, that have one of the app's ids. */
    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) {
            return
        }
        val what = when (view) {
            is WebView -> "loaded ${shadowOf(view).lastLoadedUrl}"
            is TextView -> "\"${view.text}\""
            is ImageView -> "draws ${view.drawable?.javaClass?.simpleName}"
            is ViewGroup -> null
            else -> view.javaClass.simpleName
        }
        if (what != null && view.id > 0 && view.resources.getResourcePackageName(view.id) == app.packageName) {
            println("  ${view.resources.getResourceEntryName(view.id)}: $what")
        }
        if (view is ViewGroup && view !is WebView) {
            for (i in 0 until view.childCount) {
                printViews(view.getChildAt(i))
            }
        }
    }
}
