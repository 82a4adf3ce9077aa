package com.yr.comic

/**
 * The open_popup_info of the update payload; field names match its keys, as in VersionData.
 */
data class AdInfo(
    val image: String,            // 广告图片
    val url: String,              // 点击跳转链接
    val open_type: Int            // 1：在网页中打开；其他：浏览器打开
)
