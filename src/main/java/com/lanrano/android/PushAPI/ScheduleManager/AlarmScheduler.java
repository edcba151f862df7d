/*
 * Schedules a notification as a wake-up alarm that broadcasts the notification's JSON back into
 * this app at its trigger time, and cancels such alarms. Both setSchedule and cancelSchedule get
 * their PendingIntent from makeAlarmIntent, so the action, package and request code match and the
 * cancel reaches the alarm that was set.
 */
package com.lanrano.android.PushAPI.ScheduleManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrano.android.PushAPI.NTNotification;

import org.json.JSONException;

public class AlarmScheduler implements IScheduler
{
	private Context mContext;
	private String mIntentAction;

	public AlarmScheduler(Context context, String intentAction)
	{
		mContext = context;
		mIntentAction = intentAction;
	}

	@Override
    public void cancelSchedule(NTNotification notification) throws JSONException
	{
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(makeAlarmIntent(notification));
    }

	@Override
	public void setSchedule(NTNotification notification) throws JSONException
	{
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = makeAlarmIntent(notification);

		// Picks the most exact call each API level offers: from M the alarm also fires during
		// Doze, and from KITKAT setExact avoids the batching that set gets there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getTriggerTime(), pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, notification.getTriggerTime(), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getTriggerTime(), pendingIntent);
		}
	}

	private PendingIntent makeAlarmIntent(NTNotification notification) throws JSONException
	{
		Intent intent = new Intent(mIntentAction);
		// From Android O an implicit broadcast reaches no receiver declared in a manifest.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("notification", notification.toJsonObject().toString());

		// The system id is the request code, so there is one alarm per id; FLAG_CANCEL_CURRENT
		// replaces an earlier intent so the extra holds the latest JSON.
		return PendingIntent.getBroadcast(mContext, notification.getSystemId(),
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
