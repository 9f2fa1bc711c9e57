/*
 * Keeps the user's settings and per-day water records in one private SharedPreferences file named
 * prefs. Simple settings are delegated properties whose key is the Kotlin property name, so
 * renaming a property leaves its stored value behind under the old key. Day records are strings
 * keyed by the local midnight of their day. storedDayData only reads them, while getDayData also
 * creates and stores a record with a randomly drawn tree kind, so asking for a day's tree kind
 * writes a record. The first-use day is written on the first construction only, and it bounds
 * dayRange.
 */
package com.pelsalor.drinkwaterreminder.app

import android.content.Context
import com.pelsalor.drinkwaterreminder.R
import java.util.Calendar
import kotlin.math.roundToInt
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.random.Random

/**
 * The app's settings and day records, kept in one SharedPreferences file.
 */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    init {
        // Only the first construction writes this key, so later launches keep the original first
        // day and dayRange counts from first use.
        if (!sp.contains(KEY_FIRST_DAY)) sp.edit().putLong(KEY_FIRST_DAY, dayStartOf(System.currentTimeMillis())).apply()
    }

    var areAdsOff: Boolean by pref(false)
    var adsConsentGiven: Boolean by pref(false)

    var isMetric: Boolean by pref(true)
    var userWeightKg: Float by pref(60f)
    var userActivityMl: Int by pref(200)
    val userTotalGoalMl: Int
        get() = (userWeightKg * ML_PER_KG + userActivityMl).roundToInt()
    val userWeightInUnits: Int
        get() = (if (isMetric) userWeightKg else userWeightKg * LB_PER_KG).roundToInt()

    /**
     * Converts for display only, and stored volumes stay in millilitres: 236 ml × 0.0338 ≈ 7.98,
     * shown as 8 oz.
     */
    fun volumeInUnits(ml: Int): Int = if (isMetric) ml else (ml * OZ_PER_ML).roundToInt()

    /**
     * Reading a volume never creates a record, so a day without one reads 0. getTreeKindIndexFor
     * differs: for a day with no record, it draws a kind and stores the record.
     */
    fun getVolumeFor(time: Long) = storedDayData(time)?.volumeMl ?: 0
    fun getTreeKindIndexFor(time: Long) = getDayData(time).treeKindIndex
    val volumeForTodayMl get() = getVolumeFor(System.currentTimeMillis())
    val treeKindIndexForToday get() = getTreeKindIndexFor(System.currentTimeMillis())

    /** Adds to today's volume; a negative amount takes water back. */
    fun addWater(ml: Int) {
        val time = System.currentTimeMillis()
        // If today has no record, getDayData stores a fresh one first, and putDayData then
        // overwrites it with the new sum.
        val day = getDayData(time)
        day.volumeMl += ml
        putDayData(time, day)
    }

    /** From the first day of use to today, but no more than the last 30 days. */
    val dayRange: DayRange
        get() {
            val today = dayStartOf(System.currentTimeMillis())
            // Going back 29 days and counting today gives at most 30 days.
            val earliest = Calendar.getInstance().apply { timeInMillis = today; add(Calendar.DAY_OF_YEAR, -29) }.timeInMillis
            // The range starts at the later of first use and 29 days back: with first use 40 days
            // ago, it starts 29 days before today.
            return DayRange(maxOf(sp.getLong(KEY_FIRST_DAY, today), earliest), today)
        }

    /**
     * The resource string is picked by unit, and both the meter value and the goal go through
     * volumeInUnits.
     */
    fun getFormattedMeter(context: Context): String = context.getString(
        if (isMetric) R.string.meter_format_ml else R.string.meter_format_oz,
        volumeInUnits(volumeForTodayMl), volumeInUnits(userTotalGoalMl)
    )

    var forestEntranceCounter: Int by pref(0)
    var areSoundsOn: Boolean by pref(true)

    var areNotificationsOn: Boolean by pref(false)
    var notificationsStartHour: Int by pref(10)
    var notificationsStartMinute: Int by pref(0)
    var notificationsEndHour: Int by pref(22)
    var notificationsEndMinute: Int by pref(0)
    var notificationsRepeatIntervalMinutes: Int by pref(120)

    var alarmTime: Long by pref(0L)
    var isAlarmEnabled: Boolean by pref(false)

    /**
     * A day with no stored flag counts as enabled.
     */
    fun getAlarmDayEnabled(day: Int) = sp.getBoolean(KEY_ALARM_DAY + day, true)

    fun removeAlarm() {
        // The literal keys match the property names behind alarmTime and isAlarmEnabled, because
        // delegated prefs store under those names. The first apply is Kotlin's scope function on
        // the editor, and the trailing apply() writes the removals.
        sp.edit().remove("alarmTime").remove("isAlarmEnabled").apply {
            for (day in 0 until 7) remove(KEY_ALARM_DAY + day)
        }.apply()
    }

    /** Stored as "volume,kind" under the day's start; the kind is drawn once, when the record is first made. */
    private fun getDayData(time: Long): DayData =
        storedDayData(time) ?: DayData(0, Random.nextInt(TREE_KIND_COUNT)).also { putDayData(time, it) }

    private fun storedDayData(time: Long): DayData? {
        // Any time within a day maps to the same key, the prefix plus that day's midnight in
        // milliseconds.
        val stored = sp.getString(KEY_DAY + dayStartOf(time), null) ?: return null
        // The destructuring uses the first two comma-separated integers, and a stored value
        // without them throws here.
        val (volumeMl, treeKindIndex) = stored.split(',').map { it.toInt() }
        return DayData(volumeMl, treeKindIndex)
    }

    private fun putDayData(time: Long, day: DayData) =
        sp.edit().putString(KEY_DAY + dayStartOf(time), "${day.volumeMl},${day.treeKindIndex}").apply()

    /** A value stored under the property's name. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> pref(default: T) = object : ReadWriteProperty<Prefs, T> {
        // The getter is chosen by the default's runtime type, and anything not Boolean, Int or
        // Float is read as a Long.
        override fun getValue(thisRef: Prefs, property: KProperty<*>): T = when (default) {
            is Boolean -> sp.getBoolean(property.name, default)
            is Int -> sp.getInt(property.name, default)
            is Float -> sp.getFloat(property.name, default)
            else -> sp.getLong(property.name, default as Long)
        } as T

        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: T) = with(sp.edit()) {
            // The setter is chosen by the value's runtime type, using the same four cases as the
            // getter.
            when (value) {
                is Boolean -> putBoolean(property.name, value)
                is Int -> putInt(property.name, value)
                is Float -> putFloat(property.name, value)
                else -> putLong(property.name, value as Long)
            }
        }.apply()
    }

    /**
     * Gives midnight in the default time zone: any moment on a day, such as 14:35, becomes
     * 00:00:00.000 of that day.
     */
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
        private const val KEY_ALARM_DAY = "alarmDay_"
        private const val TREE_KIND_COUNT = 4
        /**
         * Millilitres of daily goal per kilogram of body weight.
         */
        private const val ML_PER_KG = 30
        /**
         * Pounds per kilogram.
         */
        private const val LB_PER_KG = 2.2046227f
        /**
         * US fluid ounces per millilitre.
         */
        private const val OZ_PER_ML = 0.033814058f
    }
}
