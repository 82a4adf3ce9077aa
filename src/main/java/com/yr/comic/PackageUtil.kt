/*
 * Checks whether an app is installed and launches the system installer for an APK file, both
 * through the application context from MApplication.instance. installApk by path delegates to the
 * File overload. That overload picks a FileProvider content Uri on Android N and above, and a
 * plain file Uri below it.
 */
package com.yr.comic

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.content.FileProvider
import java.io.File

object PackageUtil {

    /**
     * 判断一个包名是否在手机上安装（必须是完整的包名）
     *
     * @param pkgName
     * @return 是否含有指定包名的完整的应用。true:安装 false:没安装
     */
    fun hasPackage(pkgName: String?): Boolean {
        // Only NameNotFoundException is caught and mapped to false; a found package returns true.
        if (pkgName == null) return false
        try {
            //getPackageInfo方法用于获取已经安装到系统中的应用，flags为0值时默认不获取任何附加信息
            MApplication.instance.packageManager.getPackageInfo(pkgName, PackageManager.GET_GIDS)
            return true
        } catch (e: PackageManager.NameNotFoundException) {

        }
        return false
    }

    fun installApk(apkPath: String) {
        // An empty path is ignored here, and a missing file is ignored by the File overload.
        if (TextUtils.isEmpty(apkPath)) {
            return
        }
        installApk(File(apkPath))
    }

    fun installApk(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        if (!apkFile.exists()) {
            return
        }
        // From N on, file Uris cannot be shared with other apps. The APK is therefore exposed
        // under the authority packageName plus ".fileprovider", with read permission granted to
        // the receiving installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION//给文件添加权限
            intent.setDataAndType(
                FileProvider.getUriForFile(
                    MApplication.instance,
                    "${MApplication.instance.packageName}.fileprovider",
                    apkFile
                ),
                "application/vnd.android.package-archive"
            )
        } else {
            intent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }
        // NEW_TASK is required because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MApplication.instance.startActivity(intent)
    }
}
