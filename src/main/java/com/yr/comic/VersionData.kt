package com.yr.comic

/**
 * Field names match the update payload's keys exactly, so renaming one breaks deserialization
 * unless the serializer maps names. Only open_popup_info may be null.
 */
data class VersionData(
    val update: Int,
    val apk_file_url: String,     // 新版本下载链接
    val new_version: String,      // 版本号
    val new_package: String,      // 版本包号
    val target_size: String,      // 版本大小
    val update_log: String,       // 更新内容
    val constraint: Boolean,      // true：强制更新；false：非强制更新
    val up_code: String,          // 新版本号
    val md5_code: String,         // 新版本 apk 的 md5 值
    val up_mode: Int,
    val type: Int,
    val web_h5_url: String,       // 网页落地页
    val open_popup_info: AdInfo?  // 推广信息
)
