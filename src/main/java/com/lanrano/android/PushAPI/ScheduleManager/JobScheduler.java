/*
 * Schedules a notification as a job that NTJobService runs at its trigger time, and cancels it.
 * The notification's system id is the job id, so cancelSchedule removes the job that setSchedule
 * created, and the notification JSON travels in the job extras.
 */
package com.lanrano.android.PushAPI.ScheduleManager;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

import com.lanrano.android.PushAPI.NTJobService;
import com.lanrano.android.PushAPI.NTNotification;

import org.json.JSONException;

@RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class JobScheduler implements IScheduler
{
	private Context mContext;
	private final ComponentName mJobServiceComponentName;

	public JobScheduler(Context context) {
		mContext = context;
		mJobServiceComponentName = new ComponentName(context, NTJobService.class);
	}

	@Override
	public void cancelSchedule(NTNotification notification) throws JSONException {
		android.app.job.JobScheduler jobScheduler = (android.app.job.JobScheduler) mContext
				.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.cancel(notification.getSystemId());
	}

	@Override
	public void setSchedule(NTNotification notification) throws JSONException {
		JobInfo.Builder builder = new JobInfo.Builder(notification.getSystemId(), mJobServiceComponentName);
		// The delay is measured from now and never drops below zero: a trigger 5000 ms ahead gives
		// 5000, and one already past runs at once.
		Long timeInLong = 0L;
		if (notification.getTriggerTime() >= System.currentTimeMillis()) {
			timeInLong = notification.getTriggerTime() - System.currentTimeMillis();
		}

		builder.setMinimumLatency(timeInLong);
		// A deadline equal to the minimum latency makes the job run at that delay even if its
		// network requirement is not met.
		builder.setOverrideDeadline(timeInLong);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setRequiresDeviceIdle(false);
		builder.setRequiresCharging(false);

		PersistableBundle extras = new PersistableBundle();
		extras.putString("notification", notification.toJsonObject().toString());
		builder.setExtras(extras);

		android.app.job.JobScheduler jobScheduler = (android.app.job.JobScheduler) mContext
				.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(builder.build());
	}
}
