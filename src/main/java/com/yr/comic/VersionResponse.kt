/*
 * Pairs a status code and message with optional VersionData.
 */
package com.yr.comic

data class VersionResponse(
    val code: Int,
    val message: String,
    val data: VersionData?
)
