package com.lanrano.android.backgrounddownload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.lanrano.gc.resources.R

/**
 * Keeps the app in the foreground while it downloads, under the download notification, and takes
 * that notification away when the app's task is removed.
 */
class KillNotificationsService : Service()
{
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channelName = intent?.getStringExtra("channelName") ?: "NOTIFICATION"
            manager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW))
            // The download notification, when it is already shown, becomes the foreground one.
            val shown = manager.activeNotifications.firstOrNull { it.id == DownloadNotification.NOTIFICATION_ID }?.notification
            startForeground(DownloadNotification.NOTIFICATION_ID, shown ?: Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.default_notification_icon).build())
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?)
    {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(DownloadNotification.NOTIFICATION_ID)
        stopSelf()
    }
}
