/*
 * Shows a full-screen web page whose address comes from a remote update check. onCreate binds the
 * views, configures the WebView and starts checkUpdate. The network reply is parsed on a
 * background thread and handed to the UI thread. There, showWeb either loads the page behind a
 * 3-second delay or first shows a skippable 5-second image, and update may open an UpdateDialog.
 * The WebView stays hidden until one of those paths reveals it, and page scripts can call back
 * into the activity through JsInterface.
 */
package com.yr.comic

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var ivAd: ImageView
    private lateinit var tvSkip: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        SystemUtil.immersiveStatusBar(this)
        SystemUtil.setStatusBarDarkModeForM(window,true)
        webView = findViewById(R.id.web)
        ivAd = findViewById(R.id.iv_ad)
        tvSkip = findViewById(R.id.tv_skip)
        // The skip label is pushed below the status bar: its top margin is the status bar height
        // plus 16 converted from dp to pixels.
        val lp = tvSkip.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = SystemUtil.getStatusBarHeight() + 16f.dp2px()
        // initWeb runs first so JavaScript and the bridge are set up before any later loadUrl from
        // the asynchronous update reply.
        initWeb()
        checkUpdate()
    }

    /**
     * Sends a single GET whose headers identify the app, device and channel. A transport failure
     * is only logged, so the WebView then never becomes visible. Both callbacks run on an OkHttp
     * background thread, which is why every view or Toast call goes through runOnUiThread.
     */
    private fun checkUpdate() {
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(System.getProperty("update.url", "https://api.app-service.example/v1/common/app-update"))
            .get()
            .addHeader("package", packageName)
            .addHeader("version", SystemUtil.getVersionName())
            .addHeader("devNum", "2")
            .addHeader("deviceId", SystemUtil.getAndroidID())
            .addHeader("channel", SystemUtil.getChannel())
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // Any HTTP status other than 200 closes the response and shows its status message,
                // and no page is loaded.
                if (response.code != 200) {
                    response.close()
                    runOnUiThread {
                        Toast.makeText(baseContext, response.message, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                // A missing body ends the callback silently; string() reads the whole body and
                // closes it.
                val data = response.body ?: return
                val string = data.string()
                Log.e("MainActivity", "onResponse: ===$string")
                // The JSON carries its own code. Only code 200 with non-null data goes on, calling
                // showWeb and then update. Any other code shows the message, and parse errors are
                // only logged.
                try {
                    val versionResponse = Gson().fromJson(string, VersionResponse::class.java)
                    if (versionResponse.code == 200) {
                        versionResponse.data?.let {
                            runOnUiThread {
                                showWeb(it)
                                update(it)
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(baseContext, versionResponse.message, Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun showWeb(data: VersionData) {
        // Without a popup image, the page starts loading at once but the WebView is revealed only
        // 3000 ms later.
        if (data.open_popup_info == null || TextUtils.isEmpty(data.open_popup_info?.image)) {
            webView.postDelayed({
                webView.visibility = View.VISIBLE
            }, 3000)
            webView.loadUrl(data.web_h5_url)
            return
        }
        ivAd.visibility = View.VISIBLE
        Glide.with(this)
            .load(data.open_popup_info?.image)
            .into(ivAd)
        tvSkip.visibility = View.VISIBLE
        tvSkip.text = String.format(getString(R.string.skip), 5)
        val countDownTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Remaining time is rounded up to whole seconds: 4200 ms gives (4200+999)/1000 =
                // 5, and anything from 1 to 999 ms shows 1.
                tvSkip.text = String.format(getString(R.string.skip), ((millisUntilFinished + 999) / 1000).toInt())
            }

            override fun onFinish() {
                ivAd.visibility = View.GONE
                tvSkip.visibility = View.GONE
                webView.visibility = View.VISIBLE
                webView.loadUrl(data.web_h5_url)
            }
        }
        countDownTimer.start()
        // Skip cancels the timer so that onFinish cannot load web_h5_url a second time.
        tvSkip.setOnClickListener {
            countDownTimer.cancel()
            ivAd.visibility = View.GONE
            tvSkip.visibility = View.GONE
            webView.visibility = View.VISIBLE
            webView.loadUrl(data.web_h5_url)
        }
        // Does nothing when the popup url is empty. open_type 1 loads that url in the WebView.
        // Otherwise an http-prefixed url opens through an external ACTION_VIEW intent, and any
        // other url is ignored. Only after one of the two actions is the countdown cancelled, so
        // onFinish will not then replace that url with web_h5_url.
        ivAd.setOnClickListener {
            val url = data.open_popup_info?.url.orEmpty()
            if (TextUtils.isEmpty(url)) {
                return@setOnClickListener
            }
            if (data.open_popup_info?.open_type == 1) {
                webView.visibility = View.VISIBLE
                webView.loadUrl(url)
            } else if (url.startsWith("http")) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                startActivity(intent)
            } else {
                return@setOnClickListener
            }
            countDownTimer.cancel()
            tvSkip.visibility = View.GONE
        }

    }

    /**
     * Enables JavaScript, DOM storage, file access and multiple windows, and disables zoom. It
     * then takes focus so the page gets touch input, and exposes JsInterface to page scripts as
     * the global object android.
     */
    private fun initWeb() {

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setAllowFileAccess(true)
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setSupportZoom(false)
        settings.setSupportMultipleWindows(true) //允许打开新窗口
        settings.setAppCacheEnabled(true) //允许使用缓存
        webView.requestFocusFromTouch()
        webView.requestFocus(View.FOCUS_DOWN)
        webView.addJavascriptInterface(JsInterface(), "android")
    }

    fun update(data: VersionData) {
        // The dialog appears only when update is 1, apk_file_url is non-empty and up_mode is 1 or
        // 3. Every other combination shows nothing.
        if (data.update != 1) {
            return
        }
        if (TextUtils.isEmpty(data.apk_file_url)) {
            return
        }
        if (data.up_mode == 1 || data.up_mode == 3) {
            val dialog = UpdateDialog(this, data)
            dialog.ownerActivity = this
            dialog.show()
        }
    }

    /**
     * Back walks the WebView history first and closes the activity only when there is no earlier
     * page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Bridge methods are invoked from a WebView background thread, so setStatusBarDarkMode posts
     * its window change to the UI thread.
     */
    inner class JsInterface {
        @JavascriptInterface
        fun getAppParams(): String {
            // The app identity is returned as one JSON object string for the page to parse, with
            // agent fixed at 2.
            val map = HashMap<String, Any>()
            map["packageName"] = packageName
            map["versionName"] = SystemUtil.getVersionName()
            map["versionCode"] = SystemUtil.getVersionCode()
            map["agent"] = 2
            map["deviceId"] = SystemUtil.getAndroidID()
            map["channel"] = SystemUtil.getChannel()
            return Gson().toJson(map)
        }
        @JavascriptInterface
        fun getStatusBarHeight(): Int {
            return SystemUtil.getStatusBarHeight()
        }
        @JavascriptInterface
        fun setStatusBarDarkMode(isDark:Boolean){
            runOnUiThread {
                SystemUtil.setStatusBarDarkModeForM(window, isDark)
            }
        }
    }
}
