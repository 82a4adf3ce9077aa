/*
 * Shows an update prompt for the given VersionData and runs the download-then-install flow. mState
 * tracks what the button does: 0 means a download is needed, 1 means a verified APK is on disk and
 * a tap installs it, and 2 means a download is running, so in-app taps do nothing. onCreate picks
 * the starting state by checking the external cache for an APK whose MD5 matches md5_code.
 * downloadApk's listener then moves the state on as DownloadUtil reports progress, success or
 * failure. When constraint is true, the dialog can't be dismissed by touching outside, by pressing
 * back or by a close button.
 */
package com.yr.comic

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * The fields of mVersionData decide cancelability, the button text, and whether the update is
 * downloaded in-app (type 1) or opened as a URL.
 */
class UpdateDialog(context: Context, private val mVersionData: VersionData) : Dialog(context, R.style.CustomDialogStyle) {

    /**
     * Set in onCreate before any APK path is built from it; it ends with a separator, so file
     * names are appended directly.
     */
    private lateinit var mDownDir: String
    lateinit var tvUpdate: TextView

    var mState = 0
    /**
     * Epoch milliseconds of the last posted progress update; starting at 0 lets the first report
     * through.
     */
    var mLastTime: Long = 0
    companion object {
        const val INTERVAL = 500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)

        // A constrained update can't be cancelled or dismissed by an outside touch; onBackPressed
        // checks the same flag.
        setCanceledOnTouchOutside(!mVersionData.constraint)
        setCancelable(!mVersionData.constraint)

        mDownDir = context.applicationContext.externalCacheDir?.path + File.separator
        val tvUpdateLog: TextView = findViewById(R.id.tv_update_log)
        tvUpdateLog.text = mVersionData.update_log
        val tvClose: TextView = findViewById(R.id.tv_close)
        if (mVersionData.constraint) {
            tvClose.visibility = View.GONE
        } else {
            tvClose.visibility = View.VISIBLE
            tvClose.setOnClickListener { dismiss() }
        }

        tvUpdate = findViewById(R.id.tv_update)
        // The name joins new_package and new_version with no separator, so each version gets its
        // own file: package "p" with version "2" gives comic_p2.apk.
        val apkFile = File(mDownDir, "comic_${mVersionData.new_package}${mVersionData.new_version}.apk")
        if (apkFile.exists()) {
            // An existing file is kept only if its MD5 matches md5_code; a mismatched file is
            // deleted, so the next tap downloads a fresh copy.
            if (TextUtils.equals(mVersionData.md5_code, Md5Util.getFileMD5(apkFile))) {
                tvUpdate.text = context.getString(R.string.install_now)
                mState = 1
            } else {
                apkFile.delete()
                tvUpdate.text = context.getString(R.string.update_now)
                mState = 0
            }
        } else {
            tvUpdate.text = context.getString(R.string.update_now)
            mState = 0
        }

        tvUpdate.setOnClickListener {
            // Type 1 handles the APK in-app. Any other type opens apk_file_url with ACTION_VIEW,
            // but only when the URL starts with "http".
            if (mVersionData.type == 1) {
                if (mState == 0) {
                    downloadApk()
                } else if (mState == 1) {
                    // The file is checked again at tap time, since it may have been removed or
                    // changed since it was verified. On failure the state drops back to 0.
                    val apkFile = File(mDownDir, "comic_${mVersionData.new_package}${mVersionData.new_version}.apk")
                    if (apkFile.exists() && TextUtils.equals(mVersionData.md5_code, Md5Util.getFileMD5(apkFile))) {
                        // From API 26 (O) the app needs permission to install unknown apps.
                        // Without it, the user is sent to this package's settings page; the state
                        // stays 1, so a later tap installs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!context.packageManager.canRequestPackageInstalls()) {
                                Toast.makeText(context, context.getString(R.string.update_permission_install), Toast.LENGTH_SHORT).show()
                                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", MApplication.instance.packageName, null))
                                context.startActivity(intent)
                            } else {
                                PackageUtil.installApk(apkFile)
                            }
                        } else {
                            PackageUtil.installApk(apkFile)
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.update_failed), Toast.LENGTH_SHORT).show()
                        tvUpdate.text = context.getString(R.string.update_now)
                        mState = 0
                    }
                }
            } else {
                // URLs that don't start with "http" are ignored without any message.
                if (!mVersionData.apk_file_url.startsWith("http")) {
                    return@setOnClickListener
                } else {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(mVersionData.apk_file_url)
                    context.startActivity(intent)
                }
            }
        }

    }

    private fun downloadApk() {
        // Set before the download starts, so taps during the download match neither branch of the
        // click handler.
        mState = 2
        tvUpdate.text = String.format(context.getString(R.string.update_downloading), 0)
        // Same path that onCreate and the click handler check, so a finished download is found
        // when the dialog opens again.
        val saveFile = mDownDir + "comic_${mVersionData.new_package}${mVersionData.new_version}.apk"
        DownloadUtil.downloadApk(saveFile, mVersionData.apk_file_url, object : DownloadUtil.DownloadListener {
            override fun downloading(progress: Int) {
                // Posts at most one progress update every 500 ms.
                if (System.currentTimeMillis() - mLastTime > INTERVAL) {
                    mLastTime = System.currentTimeMillis()
                    // If ownerActivity is null, the safe call skips the post and the progress text
                    // stays unchanged.
                    ownerActivity?.runOnUiThread {
                        tvUpdate.text = String.format(context.getString(R.string.update_downloading), progress)
                    }
                }
            }

            override fun downloadSuccess(file: File) {
                // The downloaded file is checked against md5_code before it is offered; a mismatch
                // deletes it and returns to state 0.
                if (!TextUtils.equals(mVersionData.md5_code, Md5Util.getFileMD5(file))) {
                    file.delete()
                    mState = 0
                    ownerActivity?.runOnUiThread {
                        Toast.makeText(context, context.getString(R.string.update_failed), Toast.LENGTH_SHORT).show()
                        tvUpdate.text = context.getString(R.string.update_now)
                    }
                    return
                }
                // The state becomes 1 before the UI post. If installing first needs the permission
                // screen, a later tap installs the verified file through the click handler.
                mState = 1
                ownerActivity?.runOnUiThread {
                    tvUpdate.text = context.getString(R.string.install_now)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!context.packageManager.canRequestPackageInstalls()) {
                            Toast.makeText(context, context.getString(R.string.update_permission_install), Toast.LENGTH_SHORT).show()
                            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", MApplication.instance.packageName, null))
                            context.startActivity(intent)
                        } else {
                            PackageUtil.installApk(file)
                        }
                    } else {
                        PackageUtil.installApk(file)
                    }
                }
            }

            // A failure resets the state to 0, so a later tap downloads again.
            override fun downloadFailed(msg: String?) {
                Log.e("UpdateDialog", "downloadFailed===:$msg")
                mState = 0
                ownerActivity?.runOnUiThread {
                    Toast.makeText(context, context.getString(R.string.update_failed), Toast.LENGTH_SHORT).show()
                    tvUpdate.text = context.getString(R.string.update_now)
                }
            }
        })
    }

    /**
     * Back is swallowed for constrained updates, the same as the hidden close button.
     */
    override fun onBackPressed() {
        if (mVersionData.constraint) {
            return
        }
        super.onBackPressed()
    }
}
