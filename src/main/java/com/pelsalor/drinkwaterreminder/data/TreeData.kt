/*
 * Picks the tree picture for a day's intake: treeIndex turns the volume into a growth stage by its
 * share of the goal in prefs, and the getters look that stage up per tree kind in the flat or iso
 * table, using corn for stage -1.
 */
package com.pelsalor.drinkwaterreminder.data

import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.app.prefs

private const val THREE_THRESHOLD_1 = 1/3f
private const val THREE_THRESHOLD_2 = 2/3f
private const val THREE_THRESHOLD_3 = 1f

/**
 * Rows are tree kinds and columns are stages 0 to 3, in the order treeIndex returns them.
 */
val treeKinds = arrayOf(
    arrayOf(R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4),
    arrayOf(R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4),
    arrayOf(R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4),
    arrayOf(R.drawable.d1, R.drawable.d2, R.drawable.d3, R.drawable.d4)
)

val isoTreeKinds = arrayOf(
    arrayOf(R.drawable.a1_iso, R.drawable.a2_iso, R.drawable.a3_iso, R.drawable.a4_iso),
    arrayOf(R.drawable.b1_iso, R.drawable.b2_iso, R.drawable.b3_iso, R.drawable.b4_iso),
    arrayOf(R.drawable.c1_iso, R.drawable.c2_iso, R.drawable.c3_iso, R.drawable.c4_iso),
    arrayOf(R.drawable.d1_iso, R.drawable.d2_iso, R.drawable.d3_iso, R.drawable.d4_iso)
)

/**
 * Stage -1 is caught first, because it would be out of bounds as an array index.
 */
fun getIsoTreeDrawableResId(treeKindIndex: Int, treeIndex: Int) =
    if (treeIndex == -1) R.drawable.corn  else isoTreeKinds[treeKindIndex][treeIndex]

fun getTreeDrawableResId(treeKindIndex: Int, treeIndex: Int) =
    if (treeIndex == -1) R.drawable.corn else treeKinds[treeKindIndex][treeIndex]


// Maps the share of the daily goal reached to a growth stage 0..3, or -1 when nothing was drunk
fun treeIndex(volumeMl: Int): Int {
    // With a goal of 2000 and 700 ml, the fill is 0.35, which gives stage 1; zero or negative
    // volume falls through to -1.
    val fillPercentage = volumeMl.toFloat() / prefs.userTotalGoalMl
    return when {
        (0 < fillPercentage && fillPercentage< THREE_THRESHOLD_1) -> 0
        (THREE_THRESHOLD_1 <= fillPercentage && fillPercentage < THREE_THRESHOLD_2) -> 1
        (THREE_THRESHOLD_2 <= fillPercentage && fillPercentage < THREE_THRESHOLD_3) -> 2
        fillPercentage >= THREE_THRESHOLD_3 -> 3
        else ->  -1
    }
}
