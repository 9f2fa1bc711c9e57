/*
 * Mutable per-day record holding volumeMl and treeKindIndex, with equality from both fields.
 */
package com.pelsalor.drinkwaterreminder.app

data class DayData(var volumeMl: Int, var treeKindIndex: Int)
