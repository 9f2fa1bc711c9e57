/*
 * Runs the settings screen. It loads the reminder window, the repeat interval, units, weight,
 * activity, sounds and ad-removal state from prefs into switches, number pickers, time dialogs and
 * picker dialogs. Interval, units, weight, activity and sounds are written to prefs as soon as
 * they change. The notification switch and the start and end times are held in fields and are
 * saved, along with the alarm, only when leaving through onBackPressed. BillingViewModel supplies
 * the "removeads" price and the no-ads state, and a reported purchase hides the banner and the
 * remove-ads button.
 */
package com.pelsalor.drinkwaterreminder.activity

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.carbswang.android.numberpickerview.library.NumberPickerView
import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.app.WatterApp
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.app.typefaceTools
import com.pelsalor.drinkwaterreminder.billing.BillingViewModel
import com.pelsalor.drinkwaterreminder.billing.localdb.AugmentedSkuDetails
import com.pelsalor.drinkwaterreminder.dialogs.ActivityPickerDialog
import com.pelsalor.drinkwaterreminder.dialogs.WeightPickerDialog
import com.pelsalor.drinkwaterreminder.util.click
import com.pelsalor.drinkwaterreminder.util.openUrl
import com.pelsalor.drinkwaterreminder.widget.SwitchPlus
import java.util.Calendar
import kotlin.math.roundToInt

class SettingsActivity : AdsActivity() {
    private lateinit var billingModel: BillingViewModel
    /**
     * Unsaved edits to the reminder window. onCreate overwrites these defaults from prefs, and
     * updateNotificationsSetting writes them back.
     */
    private var areNotificationsOn = false
    private var startHour = 10
    private var startMinute = 0
    private var endHour = 22
    private var endMinute = 0

    override var layoutId: Int
        get() = R.layout.activity_settings
        set(value) {}

    override fun onBackPressed() {
        showInter()
        // Saving comes before super.onBackPressed, while the activity is still running. The ibBack
        // button also routes here, so both exits persist the reminder fields and reschedule the
        // alarm.
        updateNotificationsSetting(); super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(BillingViewModel::class.java)

        // The button is hidden up front when ads were already removed. The observer further down
        // hides it again after a purchase.
        if (prefs.areAdsOff) findViewById<View>(R.id.bRemoveAds).visibility = View.GONE
        findViewById<View>(R.id.bRemoveAds).setOnClickListener {
            click()
            billingModel.buyNoAds(this)
        }

        // The fields are copied before the switch is set, and the switch's listener is attached
        // afterwards. Setting isChecked therefore plays no click sound and does not refresh twice.
        areNotificationsOn = prefs.areNotificationsOn
        startHour = prefs.notificationsStartHour
        startMinute = prefs.notificationsStartMinute
        endHour = prefs.notificationsEndHour
        endMinute = prefs.notificationsEndMinute

        findViewById<SwitchPlus>(R.id.swNotifications).isChecked = areNotificationsOn
        refreshNotificationsBlock()
        findViewById<SwitchPlus>(R.id.swNotifications).setOnCheckedChangeListener { _, checked ->
            click()
            areNotificationsOn = checked
            refreshNotificationsBlock()
        }

        // Either picker saves the combined hours-and-minutes value. Neither one saves its own part
        // alone.
        findViewById<NumberPickerView>(R.id.npvMinutes).setOnValueChangedListener { _, _, _ ->
            saveIntervalValue()
        }
        findViewById<NumberPickerView>(R.id.npvHours).setOnValueChangedListener { _, _, _ ->
            saveIntervalValue()
        }

        findViewById<View>(R.id.bStartTime).setOnClickListener {
            // The time buttons stay inert while notifications are off, matching the grey styling
            // from refreshNotificationsBlock.
            if (!areNotificationsOn) return@setOnClickListener
            click()
            // The dialog is a 24-hour picker preset to the current start. Picking a time updates
            // only the field and its label, not prefs.
            val mTimePicker = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minuteOfHour ->
                startHour = hourOfDay
                startMinute = minuteOfHour
                refreshStartTime()
            }, startHour, startMinute, true)
            mTimePicker.setTitle(getString(R.string.start_time_picker_title))
            mTimePicker.show()
        }
        findViewById<View>(R.id.bEndTime).setOnClickListener {
            if (!areNotificationsOn) return@setOnClickListener
            click()
            val mTimePicker = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minuteOfHour ->
                val newTime = Calendar.getInstance()
                newTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                newTime.set(Calendar.MINUTE, minuteOfHour)
                val startTime = Calendar.getInstance()
                startTime.set(Calendar.HOUR_OF_DAY, startHour)
                startTime.set(Calendar.MINUTE, startMinute)
                // The end time must not be earlier than the start time
                if (startTime.after(newTime)) {
                    // For example, with start at 10:00 and 09:30 picked, the end is set to 10:01,
                    // one minute after the start.
                    startTime.add(Calendar.MINUTE, 1)
                    endHour = startTime[Calendar.HOUR_OF_DAY]
                    endMinute = startTime[Calendar.MINUTE]
                } else {
                    endHour = hourOfDay
                    endMinute = minuteOfHour
                }
                refreshEndTime()
            }, endHour, endMinute, true)
            mTimePicker.setTitle(getString(R.string.end_time_picker_title))
            mTimePicker.show()
        }

        // The unit toggles write prefs immediately and redraw only when the unit actually changes.
        refreshUnitsBlock(prefs.isMetric)
        findViewById<View>(R.id.tvUnitsMetric).setOnClickListener {
            if (!prefs.isMetric) {
                prefs.isMetric = true
                refreshUnitsBlock(true)
            }
        }
        findViewById<View>(R.id.tvUnitsEnglish).setOnClickListener {
            if (prefs.isMetric) {
                prefs.isMetric = false
                refreshUnitsBlock(false)
            }
        }
        findViewById<View>(R.id.tvWeight).setOnClickListener {
            // The dialog is given the stored weight in kilograms plus the current unit flag, and
            // its callback may switch the app's units.
            WeightPickerDialog.newInstance(prefs.userWeightKg, prefs.isMetric, object : WeightPickerDialog.Callback {
                override fun onWeightSet(weightValue: Float, isMetric: Boolean) {
                    prefs.isMetric = isMetric
                    if (isMetric) {
                        prefs.userWeightKg = weightValue
                    } else {
                        // pounds to kilograms
                        prefs.userWeightKg = (weightValue * 0.45359236f)
                    }
                    refreshUnitsBlock(isMetric)
                }
            }).show(supportFragmentManager, "weight")
        }
        findViewById<View>(R.id.tvActivity).setOnClickListener {
            // Activity is stored in millilitres as an Int, so it is widened to Float for the
            // dialog.
            ActivityPickerDialog.newInstance(prefs.userActivityMl.toFloat(), prefs.isMetric, object : ActivityPickerDialog.Callback {
                override fun onActivitySet(volumeValue: Float, isMetric: Boolean) {
                    prefs.isMetric = isMetric
                    if (isMetric) {
                        prefs.userActivityMl = volumeValue.roundToInt()
                    } else {
                        // fluid ounces to millilitres
                        prefs.userActivityMl = (volumeValue * 29.5735f).roundToInt()
                    }
                    // The redraw converts the stored millilitres back through prefs.volumeInUnits
                    // for display.
                    refreshUnitsBlock(isMetric)
                }
            }).show(supportFragmentManager, "activity")
        }

        // Sounds use the same order as notifications: set the state first, then attach the
        // listener, then save on every toggle.
        findViewById<SwitchPlus>(R.id.swSounds).isChecked = prefs.areSoundsOn
        findViewById<SwitchPlus>(R.id.swSounds).setOnCheckedChangeListener { _, checked ->
            click()
            prefs.areSoundsOn = checked
        }

        findViewById<View>(R.id.tvPrivacyPolicy).setOnClickListener {
            click()
            openUrl(this, getString(R.string.privacy_url))
        }


        findViewById<ImageButton>(R.id.ibBack).setOnClickListener {
            click()
            onBackPressed()
        }

        // The emitted value is ignored. The no-ads state is read from the model and stored in
        // prefs before the UI is pruned.
        billingModel.noAdsLiveData.observe(this, Observer {
            prefs.areAdsOff = billingModel.getAreAdsOff()
            removeAdsNotionsFromUi()
        })

        billingModel.getInappSkuDetailsListLiveData().observe(this, Observer {
            // A null list is skipped. Only the "removeads" SKU has a price label; any other SKU is
            // ignored.
            it?.forEach { skuDetails ->
                when (skuDetails.sku) {
                    "removeads" -> {
                        findViewById<TextView>(R.id.tvRemoveAdsPrice).text = getPriceString(skuDetails)
                    }
                }
            }
        })

        // This runs last, so every TextView already present in the hierarchy gets the typeface.
        typefaceTools.setAllTextViewsTypeFace(window.decorView)
    }

    private fun removeAdsNotionsFromUi() {
        if (prefs.areAdsOff) {
            hideBanner()
            findViewById<View>(R.id.bRemoveAds).visibility = View.GONE
        }
    }

    /**
     * The price is built from whole units plus two decimal digits, and digits below a cent are
     * dropped. For example, 1990000 micros gives 199, then 99, so "1.99 USD". 1050000 gives 05, so
     * "1.05". 2000000 gives 00, so the decimals are omitted and it shows "2 USD".
     */
    private fun getPriceString(skuDetails: AugmentedSkuDetails) =
        if (skuDetails.priceMicros / 10000L % 100 == 0L) "${skuDetails.priceMicros / 1000000L} ${skuDetails.priceCurrency}"
        else "${skuDetails.priceMicros / 1000000L}.${(skuDetails.priceMicros / 10000L % 100).toString().padStart(2, '0')} ${skuDetails.priceCurrency}"


    /**
     * The interval is hours × 60 + minutes. With hours capped at 12 it ranges up to 779. A zero
     * interval is replaced by 120 minutes, so reminders never repeat with no gap.
     */
    private fun saveIntervalValue() {
        var newValue = findViewById<NumberPickerView>(R.id.npvHours).value * 60 +
                findViewById<NumberPickerView>(R.id.npvMinutes).value
        if (newValue == 0) newValue = 120
        prefs.notificationsRepeatIntervalMinutes = newValue
    }

    /**
     * The start time is passed to the alarm manager before the alarm is set or cancelled. Prefs
     * are updated first, so anything reading them sees the new window.
     */
    private fun updateNotificationsSetting() {
        prefs.notificationsStartHour = startHour
        prefs.notificationsStartMinute = startMinute
        prefs.notificationsEndHour = endHour
        prefs.notificationsEndMinute = endMinute
        WatterApp.notifAlarmManger.setAlarmTime(startHour, startMinute)
        prefs.areNotificationsOn = areNotificationsOn
        if (areNotificationsOn) WatterApp.notifAlarmManger.setAlarm() else WatterApp.notifAlarmManger.cancelAlarm()
    }

    /**
     * This runs at startup and on every switch toggle. It restyles the labels and reloads the
     * pickers from the stored interval, which saveIntervalValue keeps current.
     */
    private fun refreshNotificationsBlock() {
        val color: Int
        var background = R.drawable.rect_unchecked
        if (areNotificationsOn) {
            color = ContextCompat.getColor(this, R.color.blue)
            background = R.drawable.rect_checked
        } else {
            color = ContextCompat.getColor(this, R.color.grey)
        }
        findViewById<TextView>(R.id.tvRepeat).setTextColor(color)
        findViewById<TextView>(R.id.tvStartTime).setTextColor(color)
        findViewById<TextView>(R.id.tvStartTimeValue).setBackgroundResource(background)
        findViewById<TextView>(R.id.tvEndTime).setTextColor(color)
        findViewById<TextView>(R.id.tvEndTimeValue).setBackgroundResource(background)
        // The maximums are set before the values, so the values assigned below fall within range.
        // For example, 90 stored minutes shows as 1 h 30 min.
        findViewById<NumberPickerView>(R.id.npvHours).maxValue = 12
        findViewById<NumberPickerView>(R.id.npvMinutes).maxValue = 59
        val minutes = prefs.notificationsRepeatIntervalMinutes
        findViewById<NumberPickerView>(R.id.npvHours).value = minutes / 60
        findViewById<NumberPickerView>(R.id.npvMinutes).value = minutes % 60
        refreshStartTime()
        refreshEndTime()
    }

    /**
     * Only the highlighted half of the unit toggle and the unit labels change here. The numbers
     * below come from prefs conversions of the stored metric values.
     */
    private fun refreshUnitsBlock(isMetric: Boolean) {
        if (isMetric) {
            findViewById<TextView>(R.id.tvUnitsMetric).setBackgroundResource(R.drawable.rect_checked_left_rounded)
            findViewById<TextView>(R.id.tvUnitsEnglish).setBackgroundResource(R.drawable.rect_unchecked_right_rounded)
            findViewById<TextView>(R.id.tvWeightUnit).setText(R.string.kg_parentheses)
            findViewById<TextView>(R.id.tvActivityUnit).setText(R.string.ml_parentheses)
            findViewById<TextView>(R.id.tvGoalUnit).setText(R.string.ml_parentheses)
        } else {
            findViewById<TextView>(R.id.tvUnitsMetric).setBackgroundResource(R.drawable.rect_unchecked_left_rounded)
            findViewById<TextView>(R.id.tvUnitsEnglish).setBackgroundResource(R.drawable.rect_checked_right_rounded)
            findViewById<TextView>(R.id.tvWeightUnit).setText(R.string.lb_parentheses)
            findViewById<TextView>(R.id.tvActivityUnit).setText(R.string.oz_parentheses)
            findViewById<TextView>(R.id.tvGoalUnit).setText(R.string.oz_parentheses)
        }
        findViewById<TextView>(R.id.tvWeight).text = prefs.userWeightInUnits.toString()
        findViewById<TextView>(R.id.tvActivity).text = prefs.volumeInUnits(prefs.userActivityMl).toString()
        findViewById<TextView>(R.id.tvGoal).text = prefs.volumeInUnits(prefs.userTotalGoalMl).toString()
    }

    /**
     * The start and end labels are formatted with the same time_format resource from the hour and
     * minute fields.
     */
    private fun refreshStartTime() {
        findViewById<TextView>(R.id.tvStartTimeValue).text = getString(R.string.time_format, startHour, startMinute)
    }

    private fun refreshEndTime() {
        findViewById<TextView>(R.id.tvEndTimeValue).text = getString(R.string.time_format, endHour, endMinute)
    }
}
