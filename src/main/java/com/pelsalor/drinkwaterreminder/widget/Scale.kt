/*
 * Lets the user pick a drink volume by pressing a button band along the bottom of this layout and
 * dragging upward over the ivScale image. A press or move inside the band calls
 * onLongClickDetected, which shows the image at its zero step and turns on drag mode. Later moves
 * map the touch y to a volume step through fractions of scaleHeight, and the image is swapped only
 * when the step changes. On ACTION_UP in drag mode the image hides, the step goes to
 * Callback.onSelected in millilitres and the state resets; ACTION_CANCEL hides and resets without
 * reporting. prefs.isMetric chooses between millilitre and ounce steps.
 */
package com.pelsalor.drinkwaterreminder.widget

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.app.TAGG
import com.pelsalor.drinkwaterreminder.app.prefs

class Scale : FrameLayout, View.OnTouchListener {

    private val containerWidth: Float by lazy {
        context.resources.getDimension(R.dimen.scale_width)
    }

    private val containerHeight: Float by lazy {
        context.resources.getDimension(R.dimen.scale_height)
    }

    internal val buttonHeight: Float by lazy {
        context.resources.getDimension(R.dimen.scale_button_height)
    }

    internal val scaleHeight: Float by lazy {
        // This equals containerHeight minus buttonHeight, the part above the button band; for
        // example a 300 high container with a 50 button gives 300 * (1 - 50/300) = 250.
        containerHeight * (1 - (buttonHeight / containerHeight))
    }

    /**
     * Each threshold is a y offset from the view's top. With scaleHeight 250, re700ml is about
     * 76.0 and re600ml about 105.3.
     */
    private val re700ml: Float by lazy {
        scaleHeight * RE_700_ML
    }
    private val re600ml: Float by lazy {
        scaleHeight * RE_600_ML
    }
    private val re500ml: Float by lazy {
        scaleHeight * RE_500_ML
    }
    private val re400ml: Float by lazy {
        scaleHeight * RE_400_ML
    }
    private val re300ml: Float by lazy {
        scaleHeight * RE_300_ML
    }
    private val re200ml: Float by lazy {
        scaleHeight * RE_200_ML
    }
    private val re100ml: Float by lazy {
        scaleHeight * RE_100_ML
    }
    private val re22oz: Float by lazy {
        scaleHeight * RE_22_OZ
    }
    private val re19oz: Float by lazy {
        scaleHeight * RE_19_OZ
    }
    private val re17oz: Float by lazy {
        scaleHeight * RE_17_OZ
    }
    private val re15oz: Float by lazy {
        scaleHeight * RE_15_OZ
    }
    private val re13oz: Float by lazy {
        scaleHeight * RE_13_OZ
    }
    private val re11oz: Float by lazy {
        scaleHeight * RE_11_OZ
    }
    private val re9oz: Float by lazy {
        scaleHeight * RE_9_OZ
    }
    private val re8oz: Float by lazy {
        scaleHeight * RE_8_OZ
    }
    private val re7oz: Float by lazy {
        scaleHeight * RE_7_OZ
    }
    private val re6oz: Float by lazy {
        scaleHeight * RE_6_OZ
    }
    private val re3oz: Float by lazy {
        scaleHeight * RE_3_OZ
    }


    /**
     * Set by onLongClickDetected and cleared by resetVars; while false, moves only check for entry
     * into the button and ACTION_UP reports nothing.
     */
    private var isDrag = false
    /**
     * Last step shown, 0 meaning none; it lets the setters skip redundant image loads and is the
     * value reported on release.
     */
    private var curMl: Int = 0
    private var curOz: Int = 0
    private var longClickStartTime: Long = 0

    var callback: Callback? = null

    /**
     * Lambda with receiver, called as event.isInsideButton(); the bounds are strict, so with
     * height 300 and buttonHeight 50 only 0 < x < width and 250 < y < 300 count.
     */
    private inline val isInsideButton: MotionEvent.() -> Boolean
        get() = {
            0 < x && x < width && height - buttonHeight < y && y < height
        }
    private inline val timeElapsedSinceActionDown: Long
        get() = SystemClock.uptimeMillis() - longClickStartTime

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val longClickRunnable = Runnable { onLongClickDetected() }


    /**
     * Runs as soon as a touch is inside the button, with no timing check; it resets the image to
     * the zero step for the current unit without touching curMl or curOz.
     */
    fun onLongClickDetected() {
        Log.d(TAGG, "is long click")
        isDrag = true
        with(findViewById<ImageView>(R.id.ivScale)) {
            if (visibility != View.VISIBLE) {
                findViewById<ImageView>(R.id.ivScale).visibility = View.VISIBLE
            }
        }
        if (prefs.isMetric) {
            findViewById<ImageView>(R.id.ivScale).setImageResource(R.drawable.ml0)
        } else {
            findViewById<ImageView>(R.id.ivScale).setImageResource(R.drawable.oz0)
        }

        callback?.onLongClick()
    }

    private fun resetVars() {
        isDrag = false
        curMl = 0
        curOz = 0
        longClickStartTime = 0
    }

    private fun setMlScale(ml: Int) {
        // Moves arrive many times within one step, so the image is only reloaded on a change.
        if (ml == curMl) {
            return
        }
        curMl = ml

        // Any value outside the listed steps, including 0, shows the empty scale.
        val mlImg = when (ml) {
            100 -> R.drawable.ml100
            200 -> R.drawable.ml200
            300 -> R.drawable.ml300
            400 -> R.drawable.ml400
            500 -> R.drawable.ml500
            600 -> R.drawable.ml600
            700 -> R.drawable.ml700
            else -> R.drawable.ml0
        }

        findViewById<ImageView>(R.id.ivScale).setImageResource(mlImg)
    }

    private fun setOzScale(oz: Int) {
        if (oz == curOz) {
            return
        }
        curOz = oz

        val ozImg = when (oz) {
            3 -> R.drawable.oz3
            6 -> R.drawable.oz6
            7 -> R.drawable.oz7
            8 -> R.drawable.oz8
            9 -> R.drawable.oz9
            11 -> R.drawable.oz11
            13 -> R.drawable.oz13
            15 -> R.drawable.oz15
            17 -> R.drawable.oz17
            19 -> R.drawable.oz19
            22 -> R.drawable.oz22
            else -> R.drawable.oz0
        }
        findViewById<ImageView>(R.id.ivScale).setImageResource(ozImg)
    }

    private fun updateScale(event: MotionEvent) {
        if (prefs.isMetric) {
            // Smaller y is higher on screen and means more volume. With scaleHeight 250, y = 100
            // falls between re700ml and re600ml and gives 600; y past re100ml (about 249.6), such
            // as a point in the button band, gives 0.
            val ml = when {
                event.y <= re700ml -> 700
                re700ml < event.y && event.y <= re600ml -> 600
                re600ml < event.y && event.y <= re500ml -> 500
                re500ml < event.y && event.y <= re400ml -> 400
                re400ml < event.y && event.y <= re300ml -> 300
                re300ml < event.y && event.y <= re200ml -> 200
                re200ml < event.y && event.y <= re100ml -> 100
                else -> 0
            }
            setMlScale(ml)
        } else {
            // Branches are tried in order, so each one already implies y is above the previous
            // threshold and no lower bound is needed; this holds only while the ounce fractions
            // rise from 22 down to 3.
            val oz = when {
                event.y <= re22oz -> 22
                event.y <= re19oz -> 19
                event.y <= re17oz -> 17
                event.y <= re15oz -> 15
                event.y <= re13oz -> 13
                event.y <= re11oz -> 11
                event.y <= re9oz -> 9
                event.y <= re8oz -> 8
                event.y <= re7oz -> 7
                event.y <= re6oz -> 6
                event.y <= re3oz -> 3
                else -> 0
            }
            setOzScale(oz)
        }
    }

    /**
     * Runs after the children are inflated, so ivScale can be found; the image starts hidden on
     * the zero millilitre picture and this view listens to its own touches.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<ImageView>(R.id.ivScale).setImageResource(R.drawable.ml0)
        setOnTouchListener(this)
        with(findViewById<ImageView>(R.id.ivScale)) {
            visibility = View.GONE
        }
    }

    /**
     * The four handled actions return true so the view keeps receiving the rest of the gesture;
     * any other action returns false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {

        Log.d(TAGG, "action: ${event.action}, isInside: ${event.isInsideButton()}}")
        when (event.action) {
            // A press outside the button still returns true, so a later move into the button can
            // start the drag.
            MotionEvent.ACTION_DOWN -> {
                if (event.isInsideButton()) {
                    onLongClickDetected()
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The move that starts a drag only shows the zero image; steps follow from the
                // next move.
                if (isDrag) {
                    updateScale(event)
                } else if (event.isInsideButton()) {
                    onLongClickDetected()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                findViewById<ImageView>(R.id.ivScale).visibility = View.GONE
                resetVars()
                return true
            }
            MotionEvent.ACTION_UP -> {

                // A release without a drag is consumed and changes nothing.
                if (isDrag) {
                    with(findViewById<ImageView>(R.id.ivScale)) {
                        if (visibility != View.GONE) {
                            findViewById<ImageView>(R.id.ivScale).visibility = View.GONE
                        }
                    }
                    // Recomputes the step from the release position so the final y is what gets
                    // reported.
                    updateScale(event)
                    // Ounce steps become millilitres with truncation, for example 8 oz gives 8 *
                    // 29.5735 = 236.588, reported as 236; a release below the lowest threshold
                    // reports 0.
                    callback?.onSelected(if (prefs.isMetric) {
                        curMl
                    } else {
                        (OZ * curOz).toInt()
                    })
                    resetVars()
                }
                return true
            }
        }

        return false
    }

    /**
     * onLongClick fires whenever a drag begins; onSelected receives millilitres in both unit
     * modes.
     */
    interface Callback {
        fun onLongClick()

        fun onSelected(ml: Int)
    }

    companion object {

        // Millilitres per fluid ounce
        private const val OZ = 29.5735f

        /**
         * Fractions of scaleHeight measured from the top; each list rises as the volume falls,
         * which the when chains in updateScale rely on.
         */
        private const val RE_700_ML = 0.30409357f
        private const val RE_600_ML = 0.42105263f
        private const val RE_500_ML = 0.53801167f
        private const val RE_400_ML = 0.6520468f
        private const val RE_300_ML = 0.76900584f
        private const val RE_200_ML = 0.88596493f
        private const val RE_100_ML = 0.998538f
        private const val RE_22_OZ = 0.2602339f
        private const val RE_19_OZ = 0.32894737f
        private const val RE_17_OZ = 0.3991228f
        private const val RE_15_OZ = 0.46783626f
        private const val RE_13_OZ = 0.53801167f
        private const val RE_11_OZ = 0.60818714f
        private const val RE_9_OZ = 0.67690057f
        private const val RE_8_OZ = 0.74707603f
        private const val RE_7_OZ = 0.81725144f
        private const val RE_6_OZ = 0.88596493f
        private const val RE_3_OZ = 0.998538f
    }
}
