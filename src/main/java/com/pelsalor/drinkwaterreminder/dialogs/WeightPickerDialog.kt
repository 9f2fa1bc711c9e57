/*
 * Shows a dialog with a unit picker (metric or english) and a whole-number weight picker, starting
 * from the kg value and unit in newInstance's arguments. State lives only in the picker views.
 * Switching units converts the shown weight and resets the range, and OK sends the picked value
 * and unit to the callback.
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

class WeightPickerDialog : DialogFragment() {

    private lateinit var callback: Callback
    /**
     * The picked weight as a float, or 0 when there is no view.
     */
    private val pickerWeightValue get() = view?.findViewById<NumberPickerView>(R.id.npvInteger)?.value?.toFloat() ?: 0f
    private val isMetricValue get() = view?.findViewById<NumberPickerView>(R.id.npvMeasure)?.value?.equals(METRIC_VAL) ?: true

    /**
     * Both units start at 0; the top is 150 kg or 331 lb, which is 150 kg in pounds, rounded.
     */
    private fun setIntegerRange(metric: Boolean) {
        view?.let {
            if (metric) {
                it.findViewById<NumberPickerView>(R.id.npvInteger).minValue = 0
                it.findViewById<NumberPickerView>(R.id.npvInteger).maxValue = MAX_KG_VALUE
            } else {
                it.findViewById<NumberPickerView>(R.id.npvInteger).minValue = 0
                it.findViewById<NumberPickerView>(R.id.npvInteger).maxValue = MAX_POUND_VALUE
            }
        }
    }

    private fun setWeightValue(weight: Float) = view?.let {
        // Rounds to a whole number and clamps to the top, so 200 kg would show as 150.
        val pickerValue = weight.roundToInt()
        val setValue = if (pickerValue > it.findViewById<NumberPickerView>(R.id.npvInteger).maxValue) it.findViewById<NumberPickerView>(R.id.npvInteger).maxValue else pickerValue
        it.findViewById<NumberPickerView>(R.id.npvInteger).value = setValue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_weight_picker, container, false)
        // The transparent window background leaves only the layout's own drawing visible.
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
        val currentValue = arguments?.getFloat(EK_WEIGHT_KG, 0f) ?: 0f
        // kg to pounds when the picker starts in english units
        setWeightValue(if (isMetric) currentValue else currentValue * 2.2046227f)
        // The weight is read before the range is reset, so it is still in the old unit: 70 kg
        // gives 154.3, shown as 154 lb, and 154 lb gives 69.9, shown as 70 kg.
        view.findViewById<NumberPickerView>(R.id.npvMeasure).setOnValueChangedListener { picker, oldVal, newVal ->
            // pounds to kg, or kg to pounds
            val convertedValue = if (newVal == METRIC_VAL) pickerWeightValue * 0.45359236f else pickerWeightValue * 2.2046227f
            setIntegerRange(isMetricValue)
            setWeightValue(convertedValue)
        }
        view.findViewById<Button>(R.id.bCancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<Button>(R.id.bOk).setOnClickListener {
            // Reports the whole number shown, in kg when isMetricValue is true and in pounds
            // otherwise; the callback must have come from newInstance.
            callback.onWeightSet(pickerWeightValue, isMetricValue)
            dismiss()
        }
    }

    companion object {

        private const val MAX_KG_VALUE = 150
        private const val MAX_POUND_VALUE = 331
        const val EK_WEIGHT_KG = "weight_kg"
        const val EK_IS_METRIC = "is_metric"

        /**
         * Unit picker positions; any position other than METRIC_VAL counts as english.
         */
        const val METRIC_VAL = 0
        const val ENGLISH_VAL = 1

        /**
         * This is the only place the callback is set, so build the dialog through this method. The
         * dialog is retained, so the callback outlives the activity being recreated, e.g. on rotation.
         */
        internal fun newInstance(weightKg: Float, isMetric: Boolean, callback: Callback) = WeightPickerDialog().apply {
            arguments = bundleOf(EK_WEIGHT_KG to weightKg, EK_IS_METRIC to isMetric)
            this.callback = callback
            retainInstance = true
        }
    }

    interface Callback {
        fun onWeightSet(weightValue: Float, isMetric: Boolean)
    }
}
