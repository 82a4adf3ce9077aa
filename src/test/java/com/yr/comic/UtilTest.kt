package com.yr.comic

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.yr.comic.databinding.ActivityMainBinding
import com.yr.comic.databinding.DialogUpdateBinding
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UtilTest : AppTest() {

    @Test
    fun channelIsReadFromTheInstalledApk() {
        assertEquals("", SystemUtil.getChannel())
        // An APK whose signing block holds Walle's channel pair, with an empty central directory.
        val value = """{"channel":"store-7"}""".toByteArray()
        val blockSize = 8L + 4 + value.size + 24
        val apk = ByteBuffer.allocate(8 + blockSize.toInt() + 22).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(blockSize).putLong(4L + value.size).putInt(0x71777777).put(value)
            .putLong(blockSize).put("APK Sig Block 42".toByteArray())
            .putInt(0x06054b50).putLong(0).putInt(0).putInt(8 + blockSize.toInt()).putShort(0)
        val file = File(app.cacheDir, "channel.apk").apply { writeBytes(apk.array()) }
        app.applicationInfo.sourceDir = file.path
        assertEquals("store-7", SystemUtil.getChannel())
    }

    @Test
    fun md5OfAFileOrNone() {
        val file = File(app.cacheDir, "abc.txt").apply { writeText("abc") }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getFileMD5(file))
        assertEquals("", Md5Util.getFileMD5(File(app.cacheDir, "missing")))
        assertNull(Md5Util.getFileMD5(null))
    }

    @Test
    fun packagesAndInstallByPath() {
        assertTrue(PackageUtil.hasPackage("com.yr.comic"))
        assertFalse(PackageUtil.hasPackage("com.example.absent"))
        PackageUtil.installApk(File(app.cacheDir, "missing.apk").path)
        assertNull(shadowOf(app).nextStartedActivity)
        val apk = File(app.externalCacheDir, "comic.apk").apply { writeText("apk") }
        PackageUtil.installApk(apk.path)
        assertEquals("com.yr.comic.fileprovider", shadowOf(app).nextStartedActivity.data!!.authority)
    }

    @Test
    fun bindingsInflateTheRealLayouts() {
        val inflater = LayoutInflater.from(app)
        val main = ActivityMainBinding.inflate(inflater)
        assertSame(main.web, main.root.findViewById(R.id.web))
        val parent = FrameLayout(app)
        val dialog = DialogUpdateBinding.inflate(inflater, parent, true)
        assertSame(parent, dialog.root.parent)
        assertEquals(app.getString(R.string.close), dialog.tvClose.text)
        val missing = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(FrameLayout(app)) }
        assertEquals("Missing required view with ID: ivAd", missing.message)
    }
}
