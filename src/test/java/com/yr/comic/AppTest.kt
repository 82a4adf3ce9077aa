package com.yr.comic

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Serves the update answer and files by path, and starts the app against it as a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val routes = HashMap<String, MockResponse>()
    val app = RuntimeEnvironment.getApplication()
    lateinit var request: RecordedRequest

    @Before
    fun startServer() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // FileProvider caches its roots across tests, and each test has another external cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = routes[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        System.setProperty("update.url", url("/update"))
    }

    @After
    fun stopServer() = server.shutdown()

    fun url(path: String) = server.url(path).toString()

    /** The update payload with a release that needs no ad; [changes] replace its fields. */
    fun answer(vararg changes: Pair<String, Any?>): MockResponse {
        val data = mutableMapOf<String, Any?>(
            "update" to 1, "apk_file_url" to url("/app.apk"), "new_version" to "1.1.0",
            "new_package" to "com.yr.comic", "target_size" to "1MB", "update_log" to "Faster pages",
            "constraint" to false, "up_code" to "2", "md5_code" to "", "up_mode" to 1, "type" to 1,
            "web_h5_url" to url("/home"),
        )
        data.putAll(changes)
        return MockResponse().setBody(Gson().toJson(mapOf("code" to 200, "message" to "ok", "data" to data)))
    }

    /** Starts the manifest's launcher activity and runs the main looper until the update answer shows. */
    fun launch(answer: MockResponse): MainActivity {
        routes["/update"] = answer
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val toasts = ShadowToast.shownToastCount()
        val activity = Robolectric.buildActivity(type, intent).setup().get() as MainActivity
        request = server.takeRequest(5, TimeUnit.SECONDS)!!
        val web = shadowOf(activity.findViewById<WebView>(R.id.web))
        val ad = activity.findViewById<View>(R.id.iv_ad)
        awaitMain { web.lastLoadedUrl != null || ad.visibility == View.VISIBLE || ShadowToast.shownToastCount() > toasts }
        return activity
    }

    /** Runs the main looper for work that other threads post, until [done] or two seconds pass. */
    fun awaitMain(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 2000
        while (!done() && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(20)
        }
    }
}
