package com.lanrano.android.PushAPI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast that AlarmScheduler's alarm sends and shows its notification.
 */
public class NTAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NTJobService.showNotification(context, intent.getStringExtra("notification"));
	}
}
