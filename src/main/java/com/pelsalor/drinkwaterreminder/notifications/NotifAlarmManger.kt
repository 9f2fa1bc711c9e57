/*
 * Wraps one AlarmData and looks up the system AlarmManager through app on each call, passing
 * enable, disable and time changes on to that alarm.
 */
package com.pelsalor.drinkwaterreminder.notifications

import android.app.AlarmManager
import android.content.Context

import com.pelsalor.drinkwaterreminder.app.app

class NotifAlarmManger {

    val alarm: AlarmData = AlarmData()

    fun cancelAlarm() {
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.setEnabled(app, am, false)

    }

    /**
     * Acts on the AlarmData passed in, not on the alarm field.
     */
    fun removeAlarm(alarm: AlarmData) {
        alarm.onRemoved(app)
    }

    fun setAlarm() {
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.setEnabled(app, am, true)
    }

    fun setAlarmTime(hour: Int, minute: Int) {
        alarm.setTime(hour, minute)
    }

}
