/*
 * Main screen that records water drunk today, keeps the stored daily total up to date and redraws
 * the volume text, the progress image and the tree image. Choosing an amount on the scale goes to
 * addWater, which sets the pending amount, fades in the can and calls refreshWaterCounter.
 * refreshWaterCounter writes the amount to prefs, logs it in the history and then clears it. The
 * cancel button takes the newest amount off the history and subtracts it again. onResume calls
 * refreshWaterCounter with nothing pending, so it only redraws from prefs.
 */
package com.pelsalor.drinkwaterreminder.activity

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.google.android.gms.ads.MobileAds
import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.ads.ConsentHelper
import com.pelsalor.drinkwaterreminder.ads.InterAdManager
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.app.typefaceTools
import com.pelsalor.drinkwaterreminder.data.getTreeDrawableResId
import com.pelsalor.drinkwaterreminder.data.treeIndex
import com.pelsalor.drinkwaterreminder.util.click
import com.pelsalor.drinkwaterreminder.util.forest
import com.pelsalor.drinkwaterreminder.util.growth
import com.pelsalor.drinkwaterreminder.widget.Scale
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AdsActivity() {

	private val handler: Handler by lazy { Handler() }
	private val adsButtonInterManager: InterAdManager by lazy {
		InterAdManager(this, this, R.string.admob_btn_inter_unit_id)
	}
	// Amounts added while this activity instance lives, newest last; cancel subtracts the newest
	// entry, and the cancel button shows only while the list is non-empty.
	private val addedWaterMlHistory = mutableListOf<Int>()
	// Pending amount for refreshWaterCounter to add; zero means nothing to add.
	private var water2AddMl = 0

	private val canAnimatorListener = object : Animator.AnimatorListener {
		override fun onAnimationRepeat(animation: Animator) {}
		override fun onAnimationEnd(animation: Animator) {
			// Removing the callback before posting leaves one hide scheduled, so a second drink
			// during the wait restarts the one-second delay.
			handler.removeCallbacks(hideCanRunnable)
			handler.postDelayed(hideCanRunnable, HIDE_CAN_DELAY)
		}
		override fun onAnimationCancel(animation: Animator) {}
		override fun onAnimationStart(animation: Animator) {}
	}

	// hide can
	private val hideCanRunnable = Runnable {
		// Clearing the listener keeps the end of this fade-out from scheduling another hide.
		ivWaterCan.animate()
			.alpha(0f)
			.setListener(null)
	}

	override var layoutId: Int
		get() = R.layout.activity_main
		set(value) {}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		MobileAds.initialize(this) {}
		ConsentHelper(this).checkConsent()

		// settings button click
		ibSettings.setOnClickListener {
			click()
			startActivity(Intent(this, SettingsActivity::class.java))
		}
		// forest button click
		ibForest.setOnClickListener {
			forest()
			startActivity(Intent(this, ForrestActivity::class.java))
		}
		// ads button click
		ibAds.setOnClickListener {
			click()
			adsButtonInterManager.showInterstitial()
		}
		// cancel button click
		ibCancel.setOnClickListener {
			click()
			if (addedWaterMlHistory.isNotEmpty()) {
				// The stored total is reduced by the newest amount, so a last entry of 250 calls
				// addWater(-250).
				val deltaMl = -addedWaterMlHistory.last()
				val oldTotalVolumeMl = prefs.volumeForTodayMl
				prefs.addWater(deltaMl)
				// The new total is worked out locally from the value read before the change
				// instead of being read back from prefs.
				val newTotalVolumeMl = oldTotalVolumeMl + deltaMl
				val newTreeIndex = treeIndex(newTotalVolumeMl)
				tvCurVolume.text = prefs.getFormattedMeter(this)
				setProgressImage(newTotalVolumeMl)
				ivTree.setImageResource(getTreeDrawableResId(prefs.treeKindIndexForToday, newTreeIndex))
				// The entry is removed only after the UI uses the new total, and undo never calls
				// growth().
				addedWaterMlHistory.removeAt(addedWaterMlHistory.size - 1)
			}
			updateCancelButton()
		}
		// scale
		scaleContainer.callback = object : Scale.Callback {
			override fun onLongClick() {
				click()
				vScaleBtn.setBackgroundResource(R.drawable.buttonpress)
			}

			override fun onSelected(ml: Int) {
				vScaleBtn.setBackgroundResource(R.drawable.buttonunpress)
				// A zero or negative selection adds nothing, though the button still returns to
				// its unpressed look.
				if (ml > 0) {
					addWater(ml)
				}
			}
		}
		// fonts
		typefaceTools.setAllTextViewsTypeFace(window.decorView)
	}

	override fun onResume() {
		super.onResume()
		// Each resume starts with the can hidden.
		ivWaterCan.alpha = 0f
		refreshWaterCounter()
		adsButtonInterManager.loadInterstitial()
		if (prefs.areAdsOff) {
			hideBanner()
			ibAds.visibility = View.INVISIBLE
		}
	}

	// add water
	private fun addWater(ml: Int) {
		water2AddMl = ml
		// The fade-in listener schedules the hide once the animation ends.
		ivWaterCan.animate()
			.alpha(1f)
			.setListener(canAnimatorListener)
		refreshWaterCounter()
	}

	// refresh water counter
	private fun refreshWaterCounter() {
		val oldTotalVolumeMl = prefs.volumeForTodayMl
		val oldTreeIndex = treeIndex(oldTotalVolumeMl)
		var newTotalVolumeMl = oldTotalVolumeMl
		val newTreeIndex: Int
		if (water2AddMl != 0) {
			prefs.addWater(water2AddMl)
			addedWaterMlHistory.add(water2AddMl)
			newTotalVolumeMl += water2AddMl
			newTreeIndex = treeIndex(newTotalVolumeMl)
		} else {
			newTreeIndex = oldTreeIndex
		}

		// check growth
		if (newTreeIndex != oldTreeIndex && newTreeIndex == 3) {
			growth()
		}

		// update ui
		tvCurVolume.text = prefs.getFormattedMeter(this)
		setProgressImage(newTotalVolumeMl)
		ivTree.setImageResource(getTreeDrawableResId(prefs.treeKindIndexForToday, newTreeIndex))
		// Resetting here keeps a later refresh, such as onResume, from adding the same amount
		// twice.
		water2AddMl = 0
		updateCancelButton()
	}

	// set progress image
	private fun setProgressImage(drunkVolumeMl: Int) {
		// Integer percent of the goal picks an image in 5% steps, so 600 of 2000 gives 30 and
		// progress30. Any value at or above 100, or below zero, falls to progress100.
		val resId = when (drunkVolumeMl * 100 / prefs.userTotalGoalMl) {
			in 0..4 -> R.drawable.progress0
			in 5..9 -> R.drawable.progress5
			in 10..14 -> R.drawable.progress10
			in 15..19 -> R.drawable.progress15
			in 20..24 -> R.drawable.progress20
			in 25..29 -> R.drawable.progress25
			in 30..34 -> R.drawable.progress30
			in 35..39 -> R.drawable.progress35
			in 40..44 -> R.drawable.progress40
			in 45..49 -> R.drawable.progress45
			in 50..54 -> R.drawable.progress50
			in 55..59 -> R.drawable.progress55
			in 60..64 -> R.drawable.progress60
			in 65..69 -> R.drawable.progress65
			in 70..74 -> R.drawable.progress70
			in 75..79 -> R.drawable.progress75
			in 80..84 -> R.drawable.progress80
			in 85..89 -> R.drawable.progress85
			in 90..94 -> R.drawable.progress90
			in 95..99 -> R.drawable.progress95
			else -> R.drawable.progress100
		}
		ivProgressVolume.setImageResource(resId)
	}

	// update cancel button visibility
	private fun updateCancelButton() {
		ibCancel.visibility = if (addedWaterMlHistory.isEmpty()) {
			View.GONE
		} else {
			View.VISIBLE
		}
	}

	companion object {
		// delay before hiding the can after its fade-in ends
		private const val HIDE_CAN_DELAY = 1000L
	}
}
