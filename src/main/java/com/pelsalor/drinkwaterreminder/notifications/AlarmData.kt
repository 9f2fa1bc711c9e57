/*
 * Keeps the single reminder alarm's state, loaded from prefs in init and written back on each
 * change. It works out the next time to fire and schedules or cancels a broadcast to AlarmReceiver
 * through AlarmManager. next starts from the stored hour and minute and steps by the repeat
 * interval until the time is in the future and inside the daily start–end window. setEnabled
 * stores the flag before calling set, so next sees the new state. set, cancel and onRemoved all
 * build the broadcast intent through getIntent.
 */
package com.pelsalor.drinkwaterreminder.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.pelsalor.drinkwaterreminder.activity.SettingsActivity
import com.pelsalor.drinkwaterreminder.app.prefs

import java.util.Calendar
import java.util.Date

const val ALARM_PENDING_INTENT_RC = 131

const val ALARM_CLOCK_INFO_PENDING_INTENT_RC = 132

class AlarmData {

    /**
     * Only the hour and minute of this calendar are used by next; its date part is whatever was
     * stored.
     */
    var time: Calendar = Calendar.getInstance()

    /**
     * One flag per index 0 to 6, each read from prefs.getAlarmDayEnabled in init.
     */
    val days = BooleanArray(7)

    /**
     * FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code and target
     * before a new one is returned.
     */
    private fun getIntent(context: Context): PendingIntent {
        val alarmIntent = Intent(context, AlarmReceiver::class.java)

        return PendingIntent.getBroadcast(context, ALARM_PENDING_INTENT_RC, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    var isEnabled: Boolean = false
        private set

    val next: Calendar?
        get() {

            if (isEnabled) {
                val currentCalendar = Calendar.getInstance()
                // The 10-second margin means a slot due within the next few seconds is not chosen,
                // so a receiver running at its firing time moves on to a later slot.
                currentCalendar.timeInMillis = Date().time + 10000

                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = time[Calendar.HOUR_OF_DAY]
                calendar[Calendar.MINUTE] = time[Calendar.MINUTE]
                calendar[Calendar.SECOND] = 0

                val notificationInterval = prefs.notificationsRepeatIntervalMinutes
                // Example: stored 08:00, interval 60 and now 10:30 step through 09:00 and 10:00 to
                // 11:00, the first slot after 10:30:10.
                while (currentCalendar.after(calendar))
                    calendar.add(Calendar.MINUTE, notificationInterval)

                val startHour = prefs.notificationsStartHour
                val startMinute = prefs.notificationsStartMinute
                val endHour = prefs.notificationsEndHour
                val endMinute = prefs.notificationsEndMinute
                // Example: with window 09:00–21:00, interval 60 and slot 22:00, the steps run past
                // midnight into the next day and stop at 09:00.
                while(isOutsideTimeWindow(startHour, startMinute, endHour, endMinute, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])) {
                    calendar.add(Calendar.MINUTE, notificationInterval)
                }
                return calendar
            }
            return null
        }

    init {
        time.timeInMillis = prefs.alarmTime
        isEnabled = prefs.isAlarmEnabled

        for (i in days.indices) {
            days[i] = prefs.getAlarmDayEnabled(i)
        }
    }

    /**
     * Compares hours first, then minutes at the boundary hours. A slot exactly at the start or end
     * time counts as inside. A window that ends before it starts crosses midnight: from the start
     * to 23:59, then from 00:00 to the end.
     */
    private fun isOutsideTimeWindow(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int, candidateHour: Int, candidateMinute: Int): Boolean {
        // Example: start 22:00 and end 06:00 give 360 < 1320, so 03:00 is outside 22:00–23:59 but
        // inside 00:00–06:00, and counts as inside.
        if (endHour * 60 + endMinute < startHour * 60 + startMinute)
            return isOutsideTimeWindow(startHour, startMinute, 23, 59, candidateHour, candidateMinute)
                    && isOutsideTimeWindow(0, 0, endHour, endMinute, candidateHour, candidateMinute)
        return (candidateHour == startHour && candidateMinute < startMinute)
                || (candidateHour == endHour && candidateMinute > endMinute)
                || (candidateHour > endHour)
                || (candidateHour < startHour)
    }

    private fun setAlarm(context: Context, am: AlarmManager, time: Calendar) {
        // From Lollipop on, setAlarmClock is used with SettingsActivity as the screen shown for
        // the alarm. Older versions fall back to setExact or set and announce the change
        // themselves through the ALARM_CHANGED broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val pendingIntent = PendingIntent.getActivity(context, ALARM_CLOCK_INFO_PENDING_INTENT_RC, Intent(context, SettingsActivity::class.java), 0)
            am.setAlarmClock(AlarmManager.AlarmClockInfo(time.timeInMillis, pendingIntent), getIntent(context))
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, time.timeInMillis, getIntent(context))
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time.timeInMillis, getIntent(context))
            }
            val intent = Intent("android.intent.action.ALARM_CHANGED")
            intent.putExtra("alarmSet", true)
            context.sendBroadcast(intent)
        }
    }

    fun cancel(context: Context, manager: AlarmManager) {
        manager.cancel(getIntent(context))

        // Only older versions get the alarmSet false broadcast, which pairs with the true one sent
        // in setAlarm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent("android.intent.action.ALARM_CHANGED")
            intent.putExtra("alarmSet", false)
            context.sendBroadcast(intent)
        }
    }

    fun onRemoved(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        cancel(context, am)
        prefs.removeAlarm()
    }

    /**
     * Nothing is scheduled while the alarm is disabled, because next then returns null.
     */
    fun set(context: Context, manager: AlarmManager) {
        val time = next
        if (time != null) {
            setAlarm(context, manager, time)
        }
    }

    fun setEnabled(context: Context, manager: AlarmManager, isEnabled: Boolean) {
        this.isEnabled = isEnabled
        prefs.isAlarmEnabled = isEnabled
        if (isEnabled) {
            set(context, manager)
        } else {
            cancel(context, manager)
        }
    }

    /**
     * Only stores the time. An alarm that is already scheduled keeps its old slot until set or
     * setEnabled runs again.
     */
    fun setTime(hour: Int, minute: Int) {
        time.set(Calendar.HOUR_OF_DAY, hour)
        time.set(Calendar.MINUTE, minute)
        prefs.alarmTime = time.timeInMillis
    }
}
