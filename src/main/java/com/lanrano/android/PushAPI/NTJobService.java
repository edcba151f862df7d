/*
 * Shows a local notification from its JSON when a scheduled job runs. The job's extras carry the
 * JSON, which NTNotification parses. On Android 8 and later a channel is made first. The
 * notification is then posted under its systemId, so a later one with the same id replaces it, and
 * its shown time is the trigger time.
 */
package com.lanrano.android.PushAPI;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import com.lanrano.android.Common.Debug;
import com.lanrano.gc.resources.R;

import org.json.JSONException;

/**
 * Runs the job that JobScheduler schedules: shows the notification held in its extras.
 */
public class NTJobService extends JobService
{
	private static final String CHANNEL_ID = "PushAPI";

	@Override
	public boolean onStartJob(JobParameters params)
	{
		showNotification(this, params.getExtras().getString("notification"));
		// False tells JobScheduler the work is already done, so jobFinished is never needed.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}

	/**
	 * Shows the notification under its system id; the alarm's receiver calls this too.
	 */
	static void showNotification(Context context, String json)
	{
		try
		{
			NTNotification notification = new NTNotification(json);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			}
			else
			{
				builder = new Notification.Builder(context);
			}
			builder.setSmallIcon(R.drawable.default_notification_icon)
					.setContentTitle(notification.getTitle())
					.setContentText(notification.getMessage())
					.setWhen(notification.getTriggerTime())
					.setAutoCancel(true);
			manager.notify(notification.getSystemId(), builder.build());
		}
		catch (JSONException e)
		{
			// Bad JSON, or a missing systemId or triggerTime, ends here with no notification
			// shown.
			Debug.Error("PushAPI", e.getMessage());
		}
	}
}
