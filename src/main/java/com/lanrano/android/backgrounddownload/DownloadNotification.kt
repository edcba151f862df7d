/*
 * Builds the download's progress notification once in setup and reposts it under one fixed id, so
 * each post replaces the last. setup must run first, since the manager and builder are lateinit.
 * setContentText alone changes only the builder; its text shows at the next notifyProgress or
 * finish.
 */
package com.lanrano.android.backgrounddownload

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lanrano.gc.resources.R

/**
 * The one progress notification of a download, on the channel channelId. Touching it opens the
 * activity given to setup.
 */
class DownloadNotification
{
    companion object
    {
        // KillNotificationsService reuses this id for its foreground notification and its cancel.
        const val NOTIFICATION_ID = 7001
    }

    private lateinit var manager: NotificationManager
    private lateinit var builder: Notification.Builder

    fun setup(context: Context, activity: Activity, title: String)
    {
        manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, channelId) else Notification.Builder(context)
        // Apps targeting API 31 must give each PendingIntent a mutability flag; FLAG_IMMUTABLE
        // exists from API 23.
        val flags = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        builder.setSmallIcon(R.drawable.default_notification_icon)
            .setContentTitle(title)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, activity.javaClass), flags))
    }

    fun setContentText(text: String)
    {
        builder.setContentText(text)
    }

    fun notifyProgress(max: Int, progress: Int, indeterminate: Boolean)
    {
        builder.setProgress(max, progress, indeterminate)
        _notify()
    }

    fun _notify()
    {
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    fun finish(text: String)
    {
        // Clearing the progress bar and the ongoing state lets the user dismiss the finished
        // notification, and a tap removes it.
        builder.setContentText(text).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
        _notify()
    }

    fun removeNotification()
    {
        manager.cancel(NOTIFICATION_ID)
    }
}
