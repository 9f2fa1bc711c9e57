/*
 * Immutable pair of dayStart and dayEnd Long values; their ordering is not checked.
 */
package com.pelsalor.drinkwaterreminder.app

data class DayRange(val dayStart: Long, val dayEnd: Long)
