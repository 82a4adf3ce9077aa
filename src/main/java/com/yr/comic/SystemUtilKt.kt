/*
 * Converts dp to whole pixels by display density, rounding half up: 10f at density 2.75 gives 28.
 */
package com.yr.comic

fun Float.dp2px(): Int {
    val scale: Float = MApplication.instance.resources.displayMetrics.density
    return (this * scale + 0.5f).toInt()
}
