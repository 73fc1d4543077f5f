/*
 * Keeps a foreground notification that shows TunnelManager.link() while the service runs. Each
 * start creates the low-importance channel on Android 8+, posts the notification with
 * startForeground and schedules tick. The tick rebuilds the notification every 5 seconds on the
 * main looper and re-posts it under the same ID. onDestroy removes tick, so calling stop() ends
 * the refreshes along with the service.
 */
package net.dorderel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** Foreground service with a notification of the link state while the tunnel is up. */
class StatusService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posting under ID replaces the foreground notification in place. The runnable schedules
     * itself again, so it keeps running until something removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            getSystemService(NotificationManager::class.java)?.notify(ID, notification())
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.status_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        startForeground(ID, notification())
        // Removing any pending tick first means a repeated start does not leave two refresh loops
        // running side by side.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 5_000)
        // If the system kills the service, it does not recreate it; start() has to run again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun notification(): Notification {
        // CONNECTED and NO_ANSWER have their own texts. Every other link state, such as DOWN,
        // CONNECTING or ACTIVATING, falls through to the connecting texts.
        val (title, text) = when (TunnelManager.link()) {
            Link.CONNECTED -> R.string.notify_connected to R.string.notify_text
            Link.NO_ANSWER -> R.string.notify_no_answer to R.string.notify_no_answer_text
            else -> R.string.notify_connecting to R.string.notify_connecting_text
        }
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        return builder.setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(title))
            .setContentText(getString(text))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "status"
        private const val ID = 1

        fun start(ctx: Context) {
            val intent = Intent(ctx, StatusService::class.java)
            // A service started with startForegroundService on Android 8+ must call
            // startForeground soon, and onStartCommand does that right after the channel exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, StatusService::class.java))
        }
    }
}
