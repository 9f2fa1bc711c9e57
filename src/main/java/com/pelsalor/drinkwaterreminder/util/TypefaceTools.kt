/*
 * Applies the PaytoneOne asset font to TextViews. It walks a view tree recursively and picks the
 * bold or the regular instance from each view's current style. Both instances are loaded from the
 * same font file.
 */
package com.pelsalor.drinkwaterreminder.util

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class TypefaceTools(context: Context) {

    private val reg: Typeface = Typeface.createFromAsset(context.assets, "fonts/PaytoneOne.ttf")
    private val bold: Typeface = Typeface.createFromAsset(context.assets, "fonts/PaytoneOne.ttf")

    private fun setTypeFace(textView: TextView) {
        // Only an exact BOLD style maps to bold. BOLD_ITALIC, ITALIC or a null typeface get reg.
        if (textView.typeface != null && textView.typeface.style == Typeface.BOLD) {
            textView.typeface = bold
        } else {
            textView.typeface = reg
        }
    }

    fun setAllTextViewsTypeFace(view: View) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (child is TextView) {
                    setTypeFace(child)
                }
                // Nested groups are walked recursively, so TextViews at any depth are reached.
                if (child is ViewGroup) {
                    setAllTextViewsTypeFace(child)
                }
            }
        } else if (view is TextView) {
            setTypeFace(view)
        }
    }

    fun setBoldTypeFace(textView: TextView) {
        textView.typeface = bold
    }

    fun setRegTypeFace(textView: TextView) {
        textView.typeface = reg
    }
}
