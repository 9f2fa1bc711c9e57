/*
 * Robolectric tests for the forest screen. firstUse writes the same keys Prefs uses, firstDay and
 * day_ plus midnight with ml,kind values, so the screen sees a history without any water being
 * added. The tests check one visible slot per day from first use, capped at 30, and each slot's
 * drawable. They also cover the forest sound from the main screen, interstitials on leaving, and
 * the settings button.
 */
package com.pelsalor.drinkwaterreminder

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.google.android.gms.ads.InterstitialAd
import com.pelsalor.drinkwaterreminder.activity.ForrestActivity
import com.pelsalor.drinkwaterreminder.activity.MainActivity
import com.pelsalor.drinkwaterreminder.activity.SettingsActivity
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.data.isoTreeKinds
import com.pelsalor.drinkwaterreminder.data.treeKinds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ForrestActivityTest {

    /**
     * Returns midnight daysAgo days back, which matches the keys Prefs writes.
     */
    private fun dayStart(daysAgo: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -daysAgo)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** What the app has stored by then: its first day, and a day's water and tree kind. */
    private fun firstUse(daysAgo: Int, vararg days: Triple<Int, Int, Int>) {
        val edit = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
        edit.putLong("firstDay", dayStart(daysAgo))
        days.forEach { (ago, ml, kind) -> edit.putString("day_${dayStart(ago)}", "$ml,$kind") }
        // commit() writes synchronously, so the history is in place before any activity is
        // launched.
        edit.commit()
    }

    private fun ForrestActivity.visibleSlots() = imageViews.filter { it.visibility == View.VISIBLE }

    @Test
    fun forestShowsOneSlotPerDayWithItsTree() {
        // First use three days ago gives four slots: an empty day, 700 ml of kind 2, another empty
        // day, and today with 2000 ml of kind 1.
        firstUse(3, Triple(2, 700, 2), Triple(0, 2000, 1))
        val slots = launch<ForrestActivity>().visibleSlots()
        assertEquals(4, slots.size)
        // A day without a record gets a drawable with no bitmap.
        assertEquals(null, (slots[0].drawable as BitmapDrawable).bitmap)
        // 700 ml of a 2000 ml goal is stage 1, shown by that stage's _iso drawable.
        assertEquals(slots[1].resName(treeKinds[2][1]) + "_iso", slots[1].drawableName())
        assertEquals(null, (slots[2].drawable as BitmapDrawable).bitmap)
        assertEquals(slots[3].resName(treeKinds[1][3]) + "_iso", slots[3].drawableName())
        // Today's stored kind is used rather than a random draw.
        assertEquals(1, prefs.treeKindIndexForToday)
    }

    @Test
    fun forestKeepsTheLastThirtyDays() {
        // First use 40 days ago is cut to 30 slots. The last slot, today with 500 ml, shows stage
        // 0 of kind 0.
        firstUse(40, Triple(0, 500, 0))
        val activity = launch<ForrestActivity>()
        assertEquals(30, activity.visibleSlots().size)
        assertEquals(activity.imageViews[29].resName(isoTreeKinds[0][0]), activity.imageViews[29].drawableName())
    }

    @Test
    fun mainScreenOpensTheForestWithItsSound() {
        val main = launch<MainActivity>()
        val pool = soundPool()
        // The forest sound is marked as loaded so the click can play it.
        pool.notifyResourceLoaded(R.raw.forest, true)
        main.findViewById<View>(R.id.ibForest).performClick()
        assertEquals(ForrestActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(pool.wasResourcePlayed(R.raw.forest))
    }

    @Test
    fun leavingAsksForAnInterstitialEveryOtherTime() {
        InterstitialAd.log.clear()
        val shown = (0 until 5).map {
            val activity = launch<ForrestActivity>()
            // The first visit leaves through the tree button and the others with back. Each way
            // must finish the activity.
            if (it == 0) activity.findViewById<View>(R.id.ibTree).performClick() else activity.onBackPressed()
            assertTrue(activity.isFinishing)
            // remove reports whether a show entry was logged and clears it, so the next visit
            // starts clean.
            InterstitialAd.log.remove("show:inter-unit")
        }
        // An interstitial shows on visits 1, 3 and 5, while the counter counts all five entrances.
        assertEquals(listOf(true, false, true, false, true), shown)
        assertEquals(5, prefs.forestEntranceCounter)
    }

    @Test
    fun settingsOpenFromMainScreenAndForest() {
        for (activity in listOf(launch<MainActivity>(), launch<ForrestActivity>())) {
            activity.findViewById<View>(R.id.ibSettings).performClick()
            assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
