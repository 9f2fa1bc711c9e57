// Stand-in for NumberPickerView, which no registry here serves: Android's own NumberPicker already does
// what the app calls (ranges, displayed values, value and its change listener).
package cn.carbswang.android.numberpickerview.library

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

class NumberPickerView(context: Context, attrs: AttributeSet?) : NumberPicker(context, attrs)
