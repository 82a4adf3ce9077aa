/*
 * Reads app metadata (version name and code, Android ID, install channel) and lays the app's
 * content under a transparent status bar. immersiveStatusBar(Activity) picks an overlay alpha by
 * API level and passes it to immersiveStatusBar(Window, Float). That method sets the window flags,
 * shifts the content's first child up by the status bar height, then calls setTranslucentView to
 * add or reuse a black overlay of that same height on the decor view. getStatusBarHeight feeds
 * both the shift and the overlay, so they always match. Every method except
 * setStatusBarDarkModeForM reads MApplication.instance, so it must be set before they are called.
 */
package com.yr.comic

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.meituan.android.walle.WalleChannelReader
import java.util.UUID

object SystemUtil {

    /**
     * Looks up this app's own package; a NameNotFoundException is printed and turned into an empty
     * string instead of propagating.
     */
    fun getVersionName(): String {
        val packageManager: PackageManager = MApplication.instance.packageManager
        var packInfo: PackageInfo? = null
        try {
            packInfo = packageManager.getPackageInfo(MApplication.instance.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return if (packInfo != null) {
            packInfo.versionName
        } else {
            ""
        }
    }

    /**
     * Same lookup as getVersionName, but the fallback when the package info can't be read is 1,
     * not 0.
     */
    fun getVersionCode(): Int {
        val packageManager: PackageManager = MApplication.instance.packageManager
        var packInfo: PackageInfo? = null
        try {
            packInfo = packageManager.getPackageInfo(MApplication.instance.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return if (packInfo != null) {
            packInfo.versionCode
        } else {
            1
        }
    }

    /**
     * Any exception from the settings read yields a fresh random UUID, so the fallback value
     * differs on every call.
     */
    fun getAndroidID(): String {
        return try {
            Settings.Secure.getString(MApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            UUID.randomUUID().toString()
        }
    }

    /**
     * Passes an empty default to the channel reader and maps a null result to an empty string, so
     * callers never get null.
     */
    fun getChannel(): String {
        return WalleChannelReader.getChannel(MApplication.instance, "") ?: ""
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and converts it to whole pixels
     * for this display.
     */
    fun getStatusBarHeight(): Int {
        val resourceId: Int = MApplication.instance.resources.getIdentifier("status_bar_height", "dimen", "android")
        return MApplication.instance.resources.getDimensionPixelSize(resourceId)
    }

    /**
     * The dark branch makes the status bar transparent and sets the light-status-bar flag, so the
     * system draws dark icons; the other branch changes only the visibility flags and leaves the
     * window flags as they were.
     */
    fun setStatusBarDarkModeForM(window: Window?, isDark: Boolean) {
        window?.run {
            if (isDark) {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
                decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Kotlin's infix `or` and `and` apply left to right, so this evaluates as (flags or
                // LAYOUT_STABLE) and not LIGHT_STATUS_BAR, clearing the light bit after adding
                // LAYOUT_STABLE.
                decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Finishing activities are skipped. From API 23 (M) the overlay is fully transparent; below
     * that it gets alpha 0.1, which setTranslucentView turns into an alpha byte of 25.
     */
    fun immersiveStatusBar(activity: Activity?) {
        activity?.run {
            if (!isFinishing) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    immersiveStatusBar(window, 0f)
                } else {
                    immersiveStatusBar(window, 0.1f)
                }
            }
        }
    }

    /**
     * Does nothing below API 19 (KITKAT). On API 21 and up the bar becomes transparent and the
     * layout extends under it through LAYOUT_FULLSCREEN and LAYOUT_STABLE; on API 19 and 20 the
     * translucent-status flag is used instead.
     */
    fun immersiveStatusBar(window: Window?, alpha: Float) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }

        window?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
                decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }

            // The decor view is cast to ViewGroup so that the overlay can be added to it as a
            // child.
            val decorViewGroup = decorView as ViewGroup
            val decorPadding = getStatusBarHeight()
            val contentView = decorView.findViewById(android.R.id.content) as ViewGroup
            // Only the first child of the content frame is adjusted; if the frame is empty,
            // nothing is shifted but the overlay is still added.
            val childView = contentView.getChildAt(0)
            // The cast assumes the child's parent is the FrameLayout content frame. The child gets
            // fitsSystemWindows and a top margin of minus the status bar height (a 72 px bar gives
            // -72), and reassigning layoutParams makes the new margin take effect.
            childView?.let { view ->
                val lp = view.layoutParams as FrameLayout.LayoutParams
                ViewCompat.setFitsSystemWindows(view, true)
                lp.topMargin = -decorPadding
                view.layoutParams = lp
            }

            // Runs after the flags and margin are set, so the overlay is added after the decor
            // view's existing children.
            setTranslucentView(decorViewGroup, alpha)
        }
    }

    /**
     * Finding the overlay by R.id.translucent_view lets repeated calls reuse one view instead of
     * stacking new ones. A new overlay spans the container's width and the status bar's height.
     */
    fun setTranslucentView(container: ViewGroup, alpha: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            var translucentView = container.findViewById<View>(R.id.translucent_view)
            if (translucentView == null) {
                translucentView = View(container.context)
                translucentView.id = R.id.translucent_view
                container.addView(translucentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight()))
            }
            // The 0..1 alpha is scaled to a 0..255 alpha byte and truncated: 0.1 gives 25 (25.5
            // cut down), and 0 gives fully transparent black.
            translucentView.setBackgroundColor(Color.argb((alpha * 255).toInt(), 0, 0, 0))
        }
    }



}
