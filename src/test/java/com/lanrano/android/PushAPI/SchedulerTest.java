/*
 * Exercises both notification schedulers under Robolectric. AlarmScheduler sets an RTC_WAKEUP
 * alarm, and firing that alarm posts the notification. JobScheduler queues a job, keyed by the
 * notification's systemId, that NTJobService later runs to post it. Each test schedules a
 * notification parsed from JSON, drives the shadow alarm or job by hand, and checks both the
 * posted notification and that cancelling clears what was pending.
 */
package com.lanrano.android.PushAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.os.Looper;

import com.lanrano.android.PushAPI.ScheduleManager.AlarmScheduler;
import com.lanrano.android.PushAPI.ScheduleManager.JobScheduler;
import com.lanrano.gc.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final android.app.job.JobScheduler jobs = app.getSystemService(android.app.job.JobScheduler.class);

    /**
     * systemId is fixed at 7, so every notification built here shares one id. It is the id under
     * which the notification is posted and the job id the tests look up.
     */
    private static NTNotification notification(long triggerTime, String title) throws Exception
    {
        return new NTNotification("{\"systemId\":7,\"triggerTime\":" + triggerTime + ",\"title\":\"" + title + "\",\"message\":\"Your energy is full\"}");
    }

    /**
     * Reads whatever is posted under id 7 and also checks the default small icon from the
     * resources module.
     */
    private void assertShown(String title)
    {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals(title, shadowOf(shown).getContentTitle());
        assertEquals("Your energy is full", shadowOf(shown).getContentText());
        assertEquals(R.drawable.default_notification_icon, shown.getSmallIcon().getResId());
    }

    @Test
    public void alarmFiresAtTheTriggerTimeAndShowsTheNotification() throws Exception
    {
        // One minute ahead, so the alarm is still pending rather than already due.
        long at = System.currentTimeMillis() + 60_000;
        AlarmScheduler scheduler = new AlarmScheduler(app, "com.lanrano.android.PushAPI.NOTIFY");
        scheduler.setSchedule(notification(at, "Energy"));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        // Robolectric queues the delivered broadcast on the main looper, so the looper must be
        // idled before the receiver runs and the notification exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertShown("Energy");

        scheduler.setSchedule(notification(at, "Energy"));
        // Cancelling uses a new but equal notification, so the pending alarm has to be found from
        // its fields alone; none is left afterwards.
        scheduler.cancelSchedule(notification(at, "Energy"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void jobWaitsUntilTheTriggerTimeAndShowsTheNotification() throws Exception
    {
        JobScheduler scheduler = new JobScheduler(app);
        scheduler.setSchedule(notification(System.currentTimeMillis() + 60_000, "Energy"));

        JobInfo job = shadowOf(jobs).getPendingJob(7);
        // Latency is the trigger time minus the current time at scheduling. A few milliseconds
        // pass between building the notification and setSchedule, so the value lands just under
        // 60000, hence the range.
        assertTrue(job.getMinLatencyMillis() > 59_000 && job.getMinLatencyMillis() <= 60_000);
        JobParameters params = Shadow.newInstanceOf(JobParameters.class);
        // JobParameters has no public constructor. The shadow instance receives the job's extras
        // by reflection, so onStartJob reads the same notification the scheduler stored.
        ReflectionHelpers.setField(params, "extras", job.getExtras());
        Robolectric.setupService(NTJobService.class).onStartJob(params);
        assertShown("Energy");

        // Trigger time 0 still cancels the job, so only the id selects what is cancelled.
        scheduler.cancelSchedule(notification(0, "Energy"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void pastTriggerRunsAtOnceAndSameIdReplacesTheFirst() throws Exception
    {
        JobScheduler scheduler = new JobScheduler(app);
        scheduler.setSchedule(notification(System.currentTimeMillis() + 60_000, "First"));
        // Same systemId 7 as the first call, so this replaces the pending job instead of adding
        // one. Its past trigger time gives latency 0, not a negative value.
        scheduler.setSchedule(notification(System.currentTimeMillis() - 60_000, "Second"));

        assertEquals(1, jobs.getAllPendingJobs().size());
        JobInfo job = shadowOf(jobs).getPendingJob(7);
        assertEquals(0, job.getMinLatencyMillis());
        // The job's extras carry the notification as its JSON string under "notification".
        assertEquals("Second", new NTNotification(job.getExtras().getString("notification")).getTitle());
    }
}
