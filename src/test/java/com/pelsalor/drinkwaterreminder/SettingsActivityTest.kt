/*
 * Robolectric tests for the settings screen: the notifications block, units, the weight and
 * activity dialogs, the sound switch and the privacy link. Time pickers are reached through
 * ShadowDialog and the other dialogs through the fragment manager. dialogAfterRotation recreates
 * the activity to check that a dialog keeps its unit. Values are checked as shown text and as
 * stored prefs, which hold kilograms and millilitres whatever the unit.
 */
package com.pelsalor.drinkwaterreminder

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelsalor.drinkwaterreminder.activity.SettingsActivity
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.app.sounds
import com.pelsalor.drinkwaterreminder.util.SoundPoolManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SettingsActivity.picker(id: Int) = findViewById<NumberPicker>(id)

    /** Picks a time in the dialog that [buttonId] opens. */
    private fun SettingsActivity.pickTime(buttonId: Int, hour: Int, minute: Int) {
        click(buttonId)
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Opens the dialog that [id] opens and returns its view. */
    private fun SettingsActivity.openDialog(id: Int): View {
        click(id)
        ShadowLooper.idleMainLooper()
        // The newest fragment is taken to be the dialog just opened.
        return (supportFragmentManager.fragments.last() as DialogFragment).requireView()
    }

    @Test
    fun notificationsBlockFollowsTheSwitchAndIsSavedOnBack() {
        val activity = launch<SettingsActivity>()
        // Notifications are off by default: labels are grey, value boxes are unchecked, and the
        // start-time button opens no dialog.
        assertEquals(ContextCompat.getColor(activity, R.color.grey), activity.findViewById<TextView>(R.id.tvRepeat).currentTextColor)
        assertEquals("rect_unchecked", activity.findViewById<View>(R.id.tvStartTimeValue).backgroundName())
        activity.click(R.id.bStartTime)
        assertNull(ShadowDialog.getLatestDialog())

        activity.click(R.id.swNotifications)
        assertEquals(ContextCompat.getColor(activity, R.color.blue), activity.findViewById<TextView>(R.id.tvRepeat).currentTextColor)
        assertEquals("rect_checked", activity.findViewById<View>(R.id.tvEndTimeValue).backgroundName())

        activity.picker(R.id.npvHours).pick(1)
        activity.picker(R.id.npvMinutes).pick(30)
        // 1 hour 30 minutes is stored as 90 minutes.
        assertEquals(90, prefs.notificationsRepeatIntervalMinutes)
        activity.picker(R.id.npvHours).pick(0)
        activity.picker(R.id.npvMinutes).pick(0)
        // 0 hours 0 minutes is not stored as zero; the interval becomes 120 minutes.
        assertEquals(120, prefs.notificationsRepeatIntervalMinutes)

        activity.pickTime(R.id.bStartTime, 8, 5)
        assertEquals("08:05", activity.text(R.id.tvStartTimeValue))
        activity.pickTime(R.id.bEndTime, 7, 0)
        // An end time before the start is replaced by one minute after the start, so 08:05 gives
        // 08:06.
        assertEquals("08:06", activity.text(R.id.tvEndTimeValue))
        // Picked times stay on screen only, and prefs still hold the default start of 10 until
        // back is pressed.
        assertEquals(10, prefs.notificationsStartHour)

        activity.click(R.id.ibBack)
        // Pressing back saves start 8:05, end 8:06 and the switch as on, and schedules one alarm.
        assertEquals(listOf(8, 5, 8, 6, 1), with(prefs) {
            listOf(notificationsStartHour, notificationsStartMinute, notificationsEndHour, notificationsEndMinute, if (areNotificationsOn) 1 else 0)
        })
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)

        val again = launch<SettingsActivity>()
        again.click(R.id.swNotifications)
        again.onBackPressed()
        // Switching off in a new screen and then leaving cancels the alarm.
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun unitsChangeWhatIsShownNotWhatIsStored() {
        val activity = launch<SettingsActivity>()
        activity.click(R.id.tvUnitsEnglish)
        // In English units, 60 kg shows as 132 lb, 200 ml as 7 oz (6.76 rounded), and the 2000 ml
        // goal as 68 oz.
        assertEquals(listOf("132", "(lb)", "7", "(oz)", "68", "(oz)"),
            listOf(R.id.tvWeight, R.id.tvWeightUnit, R.id.tvActivity, R.id.tvActivityUnit, R.id.tvGoal, R.id.tvGoalUnit).map { activity.text(it) })
        // The stored weight stays in kilograms.
        assertEquals(60f, prefs.userWeightKg)
        activity.click(R.id.tvUnitsMetric)
        assertEquals(listOf("60", "(kg)", "2000"), listOf(R.id.tvWeight, R.id.tvWeightUnit, R.id.tvGoal).map { activity.text(it) })
    }

    /** Opens the dialog that [id] opens, turns the screen as the system does, and returns the new dialog's view. */
    private fun dialogAfterRotation(id: Int): View {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().openDialog(id)
        controller.recreate()
        ShadowLooper.idleMainLooper()
        return (controller.get().supportFragmentManager.fragments.last() as DialogFragment).requireView()
    }

    @Test
    fun weightDialogStoresKilograms() {
        val activity = launch<SettingsActivity>()
        var dialog = activity.openDialog(R.id.tvWeight)
        // The integer picker starts at the stored 60 kg.
        assertEquals(60, dialog.findViewById<NumberPicker>(R.id.npvInteger).value)
        dialog.findViewById<NumberPicker>(R.id.npvInteger).value = 90
        dialog.findViewById<View>(R.id.bCancel).performClick()
        // Cancel drops the picked value.
        assertEquals(60f, prefs.userWeightKg)

        dialog = activity.openDialog(R.id.tvWeight)
        dialog.findViewById<NumberPicker>(R.id.npvInteger).value = 80
        dialog.findViewById<View>(R.id.bOk).performClick()
        assertEquals(80f, prefs.userWeightKg)
        // 80 kg × 30 + 200 = 2600 ml.
        assertEquals("2600", activity.text(R.id.tvGoal))

        dialog = activity.openDialog(R.id.tvWeight)
        dialog.findViewById<NumberPicker>(R.id.npvMeasure).pick(1)
        // Switching the picker to pounds converts the pending 80 kg to 176 lb (80 × 2.2046 ≈
        // 176.4).
        assertEquals(176, dialog.findViewById<NumberPicker>(R.id.npvInteger).value)
        dialog.findViewById<View>(R.id.bOk).performClick()
        // 176 lb converts back to about 79.8 kg, and the unit choice is saved as imperial.
        assertEquals(79.8f, prefs.userWeightKg, 0.05f)
        assertEquals(false, prefs.isMetric)

        dialog = dialogAfterRotation(R.id.tvWeight)
        dialog.findViewById<NumberPicker>(R.id.npvInteger).value = 70
        dialog.findViewById<View>(R.id.bOk).performClick()
        // After rotation the dialog is still in pounds, and 70 lb stores about 31.8 kg.
        assertEquals(31.8f, prefs.userWeightKg, 0.05f)
    }

    @Test
    fun activityDialogStoresMillilitres() {
        val activity = launch<SettingsActivity>()
        var dialog = activity.openDialog(R.id.tvActivity)
        dialog.findViewById<NumberPicker>(R.id.npvVolume).value = 5
        dialog.findViewById<View>(R.id.bCancel).performClick()
        assertEquals(200, prefs.userActivityMl)

        dialog = activity.openDialog(R.id.tvActivity)
        // The stored 200 ml shows as 2, so in metric each picker step is 100 ml.
        assertEquals(2, dialog.findViewById<NumberPicker>(R.id.npvVolume).value)
        dialog.findViewById<NumberPicker>(R.id.npvVolume).value = 5
        dialog.findViewById<View>(R.id.bOk).performClick()
        assertEquals(500, prefs.userActivityMl)
        // Five steps store 500 ml, so the goal becomes 1800 + 500 = 2300.
        assertEquals("2300", activity.text(R.id.tvGoal))

        dialog = activity.openDialog(R.id.tvActivity)
        dialog.findViewById<NumberPicker>(R.id.npvMeasure).pick(1)
        dialog.findViewById<NumberPicker>(R.id.npvVolume).value = 17
        dialog.findViewById<View>(R.id.bOk).performClick()
        // In ounces each step is 1 oz, and 17 / 0.0338 ≈ 502.7 is stored as 503 ml.
        assertEquals(503, prefs.userActivityMl)

        dialog = dialogAfterRotation(R.id.tvActivity)
        dialog.findViewById<NumberPicker>(R.id.npvVolume).value = 10
        dialog.findViewById<View>(R.id.bOk).performClick()
        // After rotation the ounce unit holds, and 10 oz stores 296 ml.
        assertEquals(296, prefs.userActivityMl)
    }

    @Test
    fun soundsSwitchSilencesEverySound() {
        val activity = launch<SettingsActivity>()
        activity.click(R.id.swSounds)
        assertEquals(false, prefs.areSoundsOn)
        val pool = soundPool()
        listOf(R.raw.click, R.raw.growth, R.raw.forest).forEach { pool.notifyResourceLoaded(it, true) }
        // The playback history is cleared, so only the plays requested below are checked.
        pool.clearPlayed()
        // Every sound is requested directly, along with a click, all while sounds are switched
        // off.
        SoundPoolManager.Sound.values().forEach { sounds.playSound(it) }
        activity.click(R.id.tvPrivacyPolicy)
        listOf(R.raw.click, R.raw.growth, R.raw.forest).forEach { assertEquals(false, pool.wasResourcePlayed(it)) }
    }

    @Test
    fun privacyPolicyOpensItsPage() {
        val activity = launch<SettingsActivity>()
        activity.click(R.id.tvPrivacyPolicy)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The intent's data is the privacy_url string resource.
        assertEquals(activity.getString(R.string.privacy_url), intent.dataString)
    }
}
