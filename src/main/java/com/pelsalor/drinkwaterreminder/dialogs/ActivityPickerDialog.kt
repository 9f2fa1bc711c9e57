/*
 * Shows a dialog with a unit picker (metric or english) and a volume picker, starting from the ml
 * value and unit passed in newInstance's arguments. The state lives only in the two picker views:
 * the getters read it back and the helpers rewrite range and value, doing nothing while there is
 * no view. Switching units converts the current value and rebuilds the volume range. OK passes the
 * picked amount and unit to the callback, then dismisses.
 */
package com.pelsalor.drinkwaterreminder.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import cn.carbswang.android.numberpickerview.library.NumberPickerView
import com.pelsalor.drinkwaterreminder.R
import kotlin.math.roundToInt

class ActivityPickerDialog : DialogFragment() {

    /**
     * Labels for the volume picker, read once on first use; the array is empty when there is no
     * context.
     */
    private val displayValuesMl by lazy { context?.resources?.getStringArray(R.array.display_values_ml).orEmpty() }
    private val displayValuesOz by lazy { context?.resources?.getStringArray(R.array.display_values_integers).orEmpty() }
    private lateinit var callback: Callback

    private val pickerValue get() = view?.findViewById<NumberPickerView>(R.id.npvVolume)?.value ?: 0
    // In metric mode each picker step stands for 100 ml
    private val volumeValueInUnits get() = view?.let { if (isMetricValue) pickerValue * 100 else pickerValue }?.toFloat() ?: 0f
    private val isMetricValue get() = view?.findViewById<NumberPickerView>(R.id.npvMeasure)?.value?.equals(METRIC_VAL) ?: true

    private fun setIntegerRange(metric: Boolean) {
        view?.let {
            if (metric) {
                it.findViewById<NumberPickerView>(R.id.npvVolume).minValue = 0
                // The top value is the smaller of MAX_ML_VALUE and the number of labels.
                it.findViewById<NumberPickerView>(R.id.npvVolume).maxValue = if (MAX_ML_VALUE > displayValuesMl.size) displayValuesMl.size else MAX_ML_VALUE
                it.findViewById<NumberPickerView>(R.id.npvVolume).displayedValues = displayValuesMl
            } else {
                it.findViewById<NumberPickerView>(R.id.npvVolume).displayedValues = displayValuesOz
                it.findViewById<NumberPickerView>(R.id.npvVolume).minValue = 0
                it.findViewById<NumberPickerView>(R.id.npvVolume).maxValue = if (MAX_OZ_VALUE > displayValuesOz.size) displayValuesOz.size else MAX_OZ_VALUE
            }
        }
    }

    private fun setVolumeValue(metric: Boolean, volume: Float) = view?.let {
        val pickerValue = if (metric) {
            // The value goes back to 100 ml picker steps, so 430 ml rounds to step 4; anything
            // above the top step is clamped to it.
            val volumeValue = (volume / 100).roundToInt()
            if (volumeValue > it.findViewById<NumberPickerView>(R.id.npvVolume).maxValue) it.findViewById<NumberPickerView>(R.id.npvVolume).maxValue else volumeValue
        } else {
            // Fluid ounces map one to one onto steps, so 16.9 rounds to 17.
            val volumeValue = volume.roundToInt()
            if (volumeValue > it.findViewById<NumberPickerView>(R.id.npvVolume).maxValue) it.findViewById<NumberPickerView>(R.id.npvVolume).maxValue else volumeValue
        }
        it.findViewById<NumberPickerView>(R.id.npvVolume).value = pickerValue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_activity_volume_picker, container, false)
        // A transparent window background leaves only the layout's own drawing visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<NumberPickerView>(R.id.npvMeasure).minValue = 0
        view.findViewById<NumberPickerView>(R.id.npvMeasure).maxValue = 1
        val isMetric = arguments?.getBoolean(EK_IS_METRIC, true) ?: true
        view.findViewById<NumberPickerView>(R.id.npvMeasure).value = if (isMetric) METRIC_VAL else ENGLISH_VAL
        setIntegerRange(isMetric)
        val currentValue = arguments?.getFloat(EK_ACTIVITY_ML, 0f) ?: 0f
        // ml to fl oz when the picker starts in english units
        setVolumeValue(isMetric, if (isMetric) currentValue else currentValue * 0.033814058f)
        // pickerValue is read before setIntegerRange changes the range, so it still holds the old
        // unit. 17 oz becomes 502.7 ml, which is step 5, and step 5 becomes 500 ml, which is 16.9
        // and so 17 oz.
        view.findViewById<NumberPickerView>(R.id.npvMeasure).setOnValueChangedListener { picker, oldVal, newVal ->
            val metricUnits = newVal == METRIC_VAL
            // fl oz to ml, or ml to fl oz
            val convertedValue = if (metricUnits) pickerValue * 29.5735f else pickerValue * 100 * 0.033814058f
            setIntegerRange(metricUnits)
            setVolumeValue(metricUnits, convertedValue)
        }
        view.findViewById<Button>(R.id.bCancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<Button>(R.id.bOk).setOnClickListener {
            // The callback must have been set through newInstance, or reading it throws.
            callback.onActivitySet(volumeValueInUnits, isMetricValue)
            dismiss()
        }
    }

    companion object {

        /**
         * Largest volume steps: 10 steps of 100 ml, or 34 fl oz.
         */
        private const val MAX_ML_VALUE = 10
        private const val MAX_OZ_VALUE = 34
        const val EK_ACTIVITY_ML = "activity_ml"
        const val EK_IS_METRIC = "is_metric"

        /**
         * Positions of the unit picker; any position other than METRIC_VAL is read as english.
         */
        const val METRIC_VAL = 0
        const val ENGLISH_VAL = 1

        /**
         * This is the only place the callback is set, so build the dialog through this method. The
         * dialog is retained, so the callback outlives the activity being recreated, e.g. on rotation.
         */
        internal fun newInstance(activityMl: Float, isMetric: Boolean, callback: Callback) = ActivityPickerDialog().apply {
            arguments = bundleOf(EK_ACTIVITY_ML to activityMl, EK_IS_METRIC to isMetric)
            this.callback = callback
            retainInstance = true
        }
    }

    /**
     * volumeValue is in ml when isMetric is true, and in fl oz otherwise.
     */
    interface Callback {
        fun onActivitySet(volumeValue: Float, isMetric: Boolean)
    }
}
