package com.yr.comic

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadUtil {

    interface DownloadListener {
        fun downloading(progress: Int)

        fun downloadSuccess(file: File)

        fun downloadFailed(msg: String?)
    }

    /**
     * Downloads [url] to [saveFile] on OkHttp's threads, so the listener is called off the main
     * thread. A failure leaves no partial file behind.
     */
    fun downloadApk(saveFile: String, url: String, listener: DownloadListener) {
        val request = Request.Builder().url(url).get().build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.downloadFailed(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val file = File(saveFile)
                try {
                    response.use {
                        if (!it.isSuccessful) {
                            throw IOException("HTTP ${it.code} ${it.message}")
                        }
                        val body = it.body ?: throw IOException("empty body")
                        val total = body.contentLength()
                        body.byteStream().use { input ->
                            FileOutputStream(file).use { output ->
                                val buffer = ByteArray(8192)
                                var sum = 0L
                                var len: Int
                                while (input.read(buffer).also { len = it } != -1) {
                                    output.write(buffer, 0, len)
                                    sum += len
                                    // Without a Content-Length the percent is unknown.
                                    if (total > 0) {
                                        listener.downloading((sum * 100 / total).toInt())
                                    }
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    file.delete()
                    listener.downloadFailed(e.message)
                    return
                }
                listener.downloadSuccess(file)
            }
        })
    }
}
