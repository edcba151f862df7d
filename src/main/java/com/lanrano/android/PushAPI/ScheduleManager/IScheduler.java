/*
 * Sets or cancels the scheduled delivery of one NTNotification; either call may throw
 * JSONException.
 */
package com.lanrano.android.PushAPI.ScheduleManager;

import com.lanrano.android.PushAPI.NTNotification;

import org.json.JSONException;

public interface IScheduler
{
	void setSchedule(NTNotification notification) throws JSONException;

	void cancelSchedule(NTNotification notification) throws JSONException;
}
