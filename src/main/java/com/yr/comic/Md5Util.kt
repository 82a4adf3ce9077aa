/*
 * Computes the MD5 of a file by streaming it through MessageDigest in 8192-byte chunks and
 * formatting the digest as lowercase hex. A null file yields null, while any read or digest
 * exception yields an empty string.
 */
package com.yr.comic

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

object Md5Util {
    /**
     * 获取文件的MD5值
     *
     * @param file 文件
     * @return 返回的md5值，出错时返回空字符串
     */
    fun getFileMD5(file: File?): String? {
        if (file == null) {
            return null
        }
        var fis: FileInputStream? = null
        var md5: String? = null
        try {
            fis = FileInputStream(file)
            val buffer = ByteArray(8192)
            var len = 0
            val digest = MessageDigest.getInstance("MD5")
            // read returns -1 at end of stream, which ends the loop; the stream is closed in
            // finally on every path.
            while (fis.read(buffer).also { len = it } > 0) {
                digest.update(buffer, 0, len)
            }
            md5 = toHexString(digest.digest())
        } catch (e: Exception) {
            e.printStackTrace()
            md5 = ""
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return md5
    }

    /**
     * 把byte[]数组转换成十六进制字符串表示形式
     *
     * @param bytes 要转换的byte[]
     * @return 十六进制字符串表示形式
     */
    private fun toHexString(bytes: ByteArray?): String? {
        if (bytes == null) {
            return null
        }
        var hexStr = ""
        var str = ""
        for (i in bytes.indices) {
            // Masking with 0xFF maps negative bytes into 0..255, so each byte gives one or two hex
            // digits. A single digit is zero-padded: byte 10 becomes "a", then "0a", and byte -1
            // becomes "ff". A 16-byte MD5 therefore yields 32 characters.
            str = Integer.toHexString(0xFF and bytes[i].toInt())
            if (str.length == 1) {
                hexStr += "0$str"
            } else {
                hexStr += str
            }
        }
        return hexStr
    }
}
