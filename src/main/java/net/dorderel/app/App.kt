/*
 * Initializes Store and then TunnelManager once at process start, before any activity runs.
 */
package net.dorderel.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        TunnelManager.init(this)
    }
}
