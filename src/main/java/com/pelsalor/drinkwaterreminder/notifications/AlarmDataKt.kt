@file:JvmName("AlarmDataKt")

package com.pelsalor.drinkwaterreminder.notifications

/**
 * Separate request codes keep the fire intent and the alarm-clock show intent apart.
 */
const val ALARM_PENDING_INTENT_RC = 131

const val ALARM_CLOCK_INFO_PENDING_INTENT_RC = 132
