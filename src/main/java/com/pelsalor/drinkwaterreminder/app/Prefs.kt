package com.pelsalor.drinkwaterreminder.app

import android.content.Context
import com.pelsalor.drinkwaterreminder.R
import java.util.Calendar
import kotlin.math.roundToInt
import kotlin.random.Random

fun getPrefs() = prefs

/**
 * The app's settings and day records, kept in one SharedPreferences file.
 */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    init {
        if (!sp.contains(KEY_FIRST_DAY)) sp.edit().putLong(KEY_FIRST_DAY, dayStartOf(System.currentTimeMillis())).apply()
    }

    var areAdsOff: Boolean
        get() = sp.getBoolean("areAdsOff", false)
        set(value) = sp.edit().putBoolean("areAdsOff", value).apply()
    var adsConsentGiven: Boolean
        get() = sp.getBoolean("adsConsentGiven", false)
        set(value) = sp.edit().putBoolean("adsConsentGiven", value).apply()

    var isMetric: Boolean
        get() = sp.getBoolean("isMetric", true)
        set(value) = sp.edit().putBoolean("isMetric", value).apply()
    var userWeightKg: Float
        get() = sp.getFloat("userWeightKg", 60f)
        set(value) = sp.edit().putFloat("userWeightKg", value).apply()
    var userActivityMl: Int
        get() = sp.getInt("userActivityMl", 200)
        set(value) = sp.edit().putInt("userActivityMl", value).apply()
    val userTotalGoalMl: Int
        get() = (userWeightKg * ML_PER_KG + userActivityMl).roundToInt()
    val userWeightInUnits: Int
        get() = (if (isMetric) userWeightKg else userWeightKg * LB_PER_KG).roundToInt()

    fun volumeInUnits(ml: Int): Int = if (isMetric) ml else (ml * OZ_PER_ML).roundToInt()

    fun getVolumeFor(time: Long) = getDayData(time).volumeMl
    fun getTreeKindIndexFor(time: Long) = getDayData(time).treeKindIndex
    val volumeForTodayMl get() = getVolumeFor(System.currentTimeMillis())
    val treeKindIndexForToday get() = getTreeKindIndexFor(System.currentTimeMillis())

    /** Adds to today's volume; a negative amount takes water back. */
    fun addWater(ml: Int) {
        val time = System.currentTimeMillis()
        val day = getDayData(time)
        day.volumeMl += ml
        putDayData(time, day)
    }

    /** From the first day of use to today, but no more than the last 30 days. */
    val dayRange: DayRange
        get() {
            val today = dayStartOf(System.currentTimeMillis())
            val earliest = Calendar.getInstance().apply { timeInMillis = today; add(Calendar.DAY_OF_YEAR, -29) }.timeInMillis
            return DayRange(maxOf(sp.getLong(KEY_FIRST_DAY, today), earliest), today)
        }

    fun getFormattedMeter(context: Context): String = context.getString(
        if (isMetric) R.string.meter_format_ml else R.string.meter_format_oz,
        volumeInUnits(volumeForTodayMl), volumeInUnits(userTotalGoalMl)
    )

    var forestEntranceCounter: Int
        get() = sp.getInt("forestEntranceCounter", 0)
        set(value) = sp.edit().putInt("forestEntranceCounter", value).apply()
    var areSoundsOn: Boolean
        get() = sp.getBoolean("areSoundsOn", true)
        set(value) = sp.edit().putBoolean("areSoundsOn", value).apply()

    var areNotificationsOn: Boolean
        get() = sp.getBoolean("areNotificationsOn", false)
        set(value) = sp.edit().putBoolean("areNotificationsOn", value).apply()
    var notificationsStartHour: Int
        get() = sp.getInt("notificationsStartHour", 10)
        set(value) = sp.edit().putInt("notificationsStartHour", value).apply()
    var notificationsStartMinute: Int
        get() = sp.getInt("notificationsStartMinute", 0)
        set(value) = sp.edit().putInt("notificationsStartMinute", value).apply()
    var notificationsEndHour: Int
        get() = sp.getInt("notificationsEndHour", 22)
        set(value) = sp.edit().putInt("notificationsEndHour", value).apply()
    var notificationsEndMinute: Int
        get() = sp.getInt("notificationsEndMinute", 0)
        set(value) = sp.edit().putInt("notificationsEndMinute", value).apply()
    var notificationsRepeatIntervalMinutes: Int
        get() = sp.getInt("notificationsRepeatIntervalMinutes", 120)
        set(value) = sp.edit().putInt("notificationsRepeatIntervalMinutes", value).apply()

    var alarmTime: Long
        get() = sp.getLong(KEY_ALARM_TIME, 0L)
        set(value) = sp.edit().putLong(KEY_ALARM_TIME, value).apply()
    var isAlarmEnabled: Boolean
        get() = sp.getBoolean(KEY_ALARM_ENABLED, false)
        set(value) = sp.edit().putBoolean(KEY_ALARM_ENABLED, value).apply()

    fun getAlarmDayEnabled(day: Int) = sp.getBoolean(KEY_ALARM_DAY + day, true)

    fun removeAlarm() {
        sp.edit().remove(KEY_ALARM_TIME).remove(KEY_ALARM_ENABLED).apply {
            for (day in 0 until 7) remove(KEY_ALARM_DAY + day)
        }.apply()
    }

    /** Stored as "volume,kind" under the day's start; the kind is drawn once, when the day is first met. */
    private fun getDayData(time: Long): DayData {
        val stored = sp.getString(KEY_DAY + dayStartOf(time), null)
        if (stored == null) {
            val day = DayData(0, Random.nextInt(TREE_KIND_COUNT))
            putDayData(time, day)
            return day
        }
        val (volumeMl, treeKindIndex) = stored.split(',').map { it.toInt() }
        return DayData(volumeMl, treeKindIndex)
    }

    private fun putDayData(time: Long, day: DayData) =
        sp.edit().putString(KEY_DAY + dayStartOf(time), "${day.volumeMl},${day.treeKindIndex}").apply()

    private fun dayStartOf(time: Long) = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    companion object {
        private const val KEY_FIRST_DAY = "firstDay"
        private const val KEY_DAY = "day_"
        private const val KEY_ALARM_TIME = "alarmTime"
        private const val KEY_ALARM_ENABLED = "isAlarmEnabled"
        private const val KEY_ALARM_DAY = "alarmDay_"
        private const val TREE_KIND_COUNT = 4
        private const val ML_PER_KG = 30
        private const val LB_PER_KG = 2.2046227f
        private const val OZ_PER_ML = 0.033814058f
    }
}
