/*
 * Tests AlarmService's delay until the next unlock and AlarmReceiver's handling of the action it
 * is given, reading results from Robolectric's alarm, notification and preference state.
 * hoursUntilAlarmAt moves the JVM's default time zone so that this moment reads as a chosen local
 * time, schedules, then converts the alarm's trigger into whole hours ahead.
 */
package com.classic.phone.ringtones;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The daily unlock's rules: the delay for the hour, foreign alarms, the end of the chain. */
public class AlarmTest extends AppTestBase {

    /**
     * The shadow of the app's alarm manager records scheduled alarms instead of firing them.
     */
    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Calendar reads the JVM's clock: a time zone puts this moment at the hour wanted. */
    long hoursUntilAlarmAt(int hour, int minute, int second) {
        TimeZone zone = TimeZone.getDefault();
        // Milliseconds since local midnight, for example 8:00:00 gives 28,800,000.
        long target = ((hour * 60L + minute) * 60 + second) * 1000;
        // The offset is the target minus the current time of day in UTC, so local time reads as
        // the target. For example, 10:00 UTC with a target of 8:00 gives an offset of minus two
        // hours, and the value always fits in an int because both terms are under one day.
        TimeZone.setDefault(new SimpleTimeZone((int) (target - System.currentTimeMillis() % 86_400_000), "at"));
        try {
            new AlarmService(app).startAlarm();
        } finally {
            // The zone is restored even when startAlarm throws, so later tests see the JVM's own
            // zone.
            TimeZone.setDefault(zone);
        }
        // getNextScheduledAlarm also removes the alarm, and the trigger is measured against
        // elapsedRealtime, the clock the delay is counted on.
        long delay = alarms().getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        // Integer division truncates, so a delay of 34.5 hours returns 34.
        return delay / 3_600_000;
    }

    @Test
    public void theDelayDependsOnTheHourTenSecondsAhead() {
        // At 19:59:55 the moment ten seconds ahead is already 20:00, which drops the delay to 14
        // hours.
        assertEquals(34, hoursUntilAlarmAt(8, 0, 0));
        assertEquals(24, hoursUntilAlarmAt(12, 0, 0));
        assertEquals(14, hoursUntilAlarmAt(19, 59, 55));
    }

    void receive(String action) {
        // Calls onReceive directly with only an action set, bypassing broadcast delivery.
        new AlarmReceiver().onReceive(app, new Intent(action));
    }

    @Test
    public void anAlarmWithAForeignActionIsIgnored() {
        // The default of -1 shows that "Brojac" was never written: a foreign action leaves no
        // notification, no counter and no alarm.
        receive("other.package");
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(-1, UIApplication.prefs.getInt("Brojac", -1));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void theChainStopsAfterTheLastRingtone() {
        // A stored 5 makes the receiver unlock index 5, the last of the six items, and store 6. No
        // further alarm is scheduled, and a boot broadcast does not restart the chain either.
        UIApplication.editor.putInt("Brojac", 5).commit();
        receive(app.getPackageName());
        assertEquals(RingtoneItem.State.UNLOCKED, ((RingtoneItem) UIApplication.listOfRingtones.get(5)).state);
        assertEquals(6, UIApplication.prefs.getInt("Brojac", 0));
        assertNull(alarms().peekNextScheduledAlarm());
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
