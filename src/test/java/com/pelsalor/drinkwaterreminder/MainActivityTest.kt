/*
 * Robolectric tests for the main screen's water scale, meter, progress image, tree stage, undo
 * button and growth sound. drag presses the scale's button strip, moves, and releases; where the
 * release lands, as a share of the scale height, sets how much water is added. Results are read
 * from the views by drawable name and from prefs.
 */
package com.pelsalor.drinkwaterreminder

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.pelsalor.drinkwaterreminder.activity.MainActivity
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.data.treeIndex
import com.pelsalor.drinkwaterreminder.data.treeKinds
import com.pelsalor.drinkwaterreminder.widget.Scale
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Presses the scale's button strip, drags up to [share] of the scale's height and lets go. */
    private fun MainActivity.drag(share: Float, whilePressed: () -> Unit = {}) {
        // The synthetic view is cast to Scale to reach its touch helper and its sizes.
        val scale = scaleContainer as Scale
        // The press lands half a button height above the scale's bottom, on the button strip.
        scale.touch(MotionEvent.ACTION_DOWN, scale.height - scale.buttonHeight / 2)
        whilePressed()
        // The share counts from the scale's top. In metric, 0.7 adds 300 ml, 0.48 adds 500 ml, and
        // 1 falls below the 100 ml mark.
        scale.touch(MotionEvent.ACTION_MOVE, scale.scaleHeight * share)
        scale.touch(MotionEvent.ACTION_UP, scale.scaleHeight * share)
    }

    private fun MainActivity.assertShows(meter: String, progress: String, stage: Int) {
        assertEquals(meter, tvCurVolume.text.toString())
        assertEquals(progress, ivProgressVolume.drawableName())
        // Here -1 stands for the corn image shown before any water; any other stage picks that
        // stage's image for today's tree kind.
        val tree = if (stage == -1) "corn" else ivTree.resName(treeKinds[prefs.treeKindIndexForToday][stage])
        assertEquals(tree, ivTree.drawableName())
    }

    @Test
    fun startShowsAnEmptyDay() {
        val activity = launch<MainActivity>()
        activity.assertShows("0 / 2000 ml", "progress0", -1)
        assertEquals(View.GONE, activity.ibCancel.visibility)
    }

    @Test
    fun scaleLogsWaterAndUndoTakesItBack() {
        val activity = launch<MainActivity>()
        activity.drag(0.7f) {
            assertEquals(View.VISIBLE, activity.ivScale.visibility)
            assertEquals("ml0", (activity.ivScale as ImageView).drawableName())
            assertEquals("buttonpress", activity.vScaleBtn.backgroundName())
        }
        assertEquals(300, prefs.volumeForTodayMl)
        assertEquals("buttonunpress", activity.vScaleBtn.backgroundName())
        // 300 of 2000 ml is 15 percent, so the progress image is progress15 and the tree is at
        // stage 0.
        activity.assertShows("300 / 2000 ml", "progress15", 0)
        assertEquals(View.VISIBLE, activity.ibCancel.visibility)

        activity.drag(0.48f)
        // 800 ml is 40 percent, which is stage 1.
        activity.assertShows("800 / 2000 ml", "progress40", 1)
        // below the 100 ml mark: nothing is added, the history stays
        activity.drag(1f)
        assertEquals(800, prefs.volumeForTodayMl)

        // Each undo takes back the latest logged amount, and the button hides once nothing is left
        // to undo.
        activity.ibCancel.performClick()
        activity.assertShows("300 / 2000 ml", "progress15", 0)
        assertEquals(View.VISIBLE, activity.ibCancel.visibility)
        activity.ibCancel.performClick()
        activity.assertShows("0 / 2000 ml", "progress0", -1)
        assertEquals(0, prefs.volumeForTodayMl)
        assertEquals(View.GONE, activity.ibCancel.visibility)
    }

    @Test
    fun imperialScaleAddsOunces() {
        prefs.isMetric = false
        val activity = launch<MainActivity>()
        activity.drag(0.71f)
        // On the imperial scale, 0.71 of the height logs 8 oz, stored as 236 ml. The meter shows
        // that as 8 oz and the 2000 ml goal as 68 oz, from 67.6 rounded.
        assertEquals(236, prefs.volumeForTodayMl)
        assertEquals("8 / 68 oz", activity.tvCurVolume.text.toString())
    }

    @Test
    fun stageFollowsTheShareOfTheGoal() {
        launch<MainActivity>()
        // With a 2000 ml goal, stages switch at a third, two thirds and the whole goal: 666 is
        // still stage 0, 667 is stage 1, 1334 is stage 2, 2000 is stage 3, and more stays at 3.
        val stages = listOf(0 to -1, 1 to 0, 666 to 0, 667 to 1, 1333 to 1, 1334 to 2, 1999 to 2, 2000 to 3, 5000 to 3)
        assertEquals(stages, stages.map { (ml, _) -> ml to treeIndex(ml) })
    }

    @Test
    fun growthSoundPlaysOnceOnReachingTheGoal() {
        // 1500 ml is stored before launch. Adding 500 reaches the goal and plays the sound, and
        // the next 300 goes past the goal without playing it again.
        prefs.addWater(1500)
        val activity = launch<MainActivity>()
        soundPool().notifyResourceLoaded(R.raw.growth, true)
        activity.drag(0.48f)
        activity.drag(0.7f)
        assertEquals(1, soundPool().getResourcePlaybacks(R.raw.growth).size)
    }

    @Test
    fun noGrowthSoundWithSoundsOffOrNotLoaded() {
        prefs.addWater(1500)
        val activity = launch<MainActivity>()
        activity.drag(0.48f)
        // The first drag reaches the goal before the sound has loaded, so nothing plays. After the
        // undo, sounds switched off keep the second reach silent.
        activity.ibCancel.performClick()
        prefs.areSoundsOn = false
        soundPool().notifyResourceLoaded(R.raw.growth, true)
        activity.drag(0.48f)
        assertEquals(false, soundPool().wasResourcePlayed(R.raw.growth))
    }
}
