package com.yr.comic

import android.app.Application

/**
 * The manifest's Application; the utils read app-wide values through [instance].
 */
class MApplication : Application() {

    companion object {
        lateinit var instance: MApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
