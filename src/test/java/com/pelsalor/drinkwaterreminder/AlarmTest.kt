/*
 * Robolectric tests for the reminder alarm, reading the shadow AlarmManager and
 * NotificationManager. Instead of moving the clock, localTimeIs picks a default time zone in which
 * the current instant has the wanted local time, and restoreZone puts the zone back after each
 * test. switchOn stores a reminder window and a 60-minute interval, schedules through
 * WatterApp.notifAlarmManger, and returns the single alarm's trigger time.
 */
package com.pelsalor.drinkwaterreminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import com.pelsalor.drinkwaterreminder.activity.MainActivity
import com.pelsalor.drinkwaterreminder.app.WatterApp
import com.pelsalor.drinkwaterreminder.app.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val defaultZone = TimeZone.getDefault()
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    /** Puts the clock at [hour]:[minute] local time, by choosing the time zone. */
    private fun localTimeIs(hour: Int, minute: Int) {
        val utcMinute = System.currentTimeMillis() / 60000 % 1440
        // Wraps the offset into -720 to 719 minutes. For example, at 20:00 UTC with 10:30 wanted,
        // floorMod(630 - 1200, 1440) = 870, which shifts to -570, giving GMT-09:30.
        val offset = Math.floorMod(hour * 60 + minute - utcMinute, 1440L).let { if (it >= 720) it - 1440 else it }
        val sign = if (offset < 0) "-" else "+"
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", sign, Math.abs(offset) / 60, Math.abs(offset) % 60)))
    }

    /** Reminders every 60 min from [start]:00 to [end]:00, switched on as the settings screen does on back. */
    private fun switchOn(start: Int = 8, end: Int = 22): Long {
        prefs.notificationsStartHour = start
        prefs.notificationsEndHour = end
        prefs.notificationsRepeatIntervalMinutes = 60
        WatterApp.notifAlarmManger.setAlarmTime(start, 0)
        WatterApp.notifAlarmManger.setAlarm()
        val alarm = alarms.scheduledAlarms.single()
        // A non-null AlarmClockInfo shows the alarm was set as an alarm clock.
        assertNotNull(alarm.alarmClockInfo)
        return alarm.triggerAtTime
    }

    private fun today(hour: Int, days: Int = 0) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }.timeInMillis / 1000

    @Test
    fun nextReminderIsTheNextSlotInsideTheWindow() {
        localTimeIs(10, 30)
        // At 10:30, in an 8 to 22 window with 60-minute steps, the next slot is 11:00 today.
        assertEquals(today(11), switchOn() / 1000)
        WatterApp.notifAlarmManger.cancelAlarm()
        assertEquals(0, alarms.scheduledAlarms.size)
        localTimeIs(22, 30)
        // At 22:30 the window has ended, so the next slot is 8:00 tomorrow.
        assertEquals(today(8, 1), switchOn() / 1000)
        WatterApp.notifAlarmManger.cancelAlarm()
        localTimeIs(23, 30)
        // A 22 to 6 window crosses midnight, so at 23:30 the next slot is 0:00 tomorrow.
        assertEquals(today(0, 1), switchOn(22, 6) / 1000)
    }

    @Test
    fun firedAlarmPostsTheReminderAndSetsTheNext() {
        localTimeIs(10, 30)
        switchOn()
        // Firing the alarm runs its receiver. After the looper runs, exactly one notification
        // exists and one alarm is scheduled again.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_content), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.channel_id), notification.channelId)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
