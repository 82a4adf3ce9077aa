package com.yr.comic

import android.app.Activity
import android.os.Looper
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
import java.util.concurrent.TimeUnit

/** Serves the update answer and files by path, and starts the app against it as a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val routes = HashMap<String, MockResponse>()
    val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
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

    /** Starts the manifest's launcher activity and lets the main looper take the update answer. */
    fun launch(answer: MockResponse): MainActivity {
        routes["/update"] = answer
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get() as MainActivity
        server.takeRequest(5, TimeUnit.SECONDS)
        awaitMain { !shadowOf(Looper.getMainLooper()).isIdle }
        shadowOf(Looper.getMainLooper()).idle()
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
