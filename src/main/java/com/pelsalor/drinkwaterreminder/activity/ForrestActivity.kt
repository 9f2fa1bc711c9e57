/*
 * Screen that shows one tree image per day of the stored day range, picked from that day's drink
 * volume, with buttons to go back, open settings or show an interstitial. A second interstitial
 * manager with its own unit id is loaded on resume alongside the inherited one. The inherited ad
 * is shown on every other back press, counted in prefs.
 */
package com.pelsalor.drinkwaterreminder.activity

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.ads.InterAdManager
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.data.getIsoTreeDrawableResId
import com.pelsalor.drinkwaterreminder.data.treeIndex
import com.pelsalor.drinkwaterreminder.util.click
import kotlinx.android.synthetic.main.activity_forrest.*

class ForrestActivity : AdsActivity() {
    override var layoutId: Int
        get() = R.layout.activity_forrest
        set(value) {}

    private val adsButtonInterManager by lazy {
        InterAdManager(this, this, R.string.admob_btn_inter_unit_id)
    }

    // The day loop in onCreate indexes this array, so the day range must span at most 30 days.
    val imageViews: Array<AppCompatImageView> by lazy {
        arrayOf(
            ivTree01, ivTree02, ivTree03, ivTree04, ivTree05, ivTree06, ivTree07, ivTree08, ivTree09, ivTree10,
            ivTree11, ivTree12, ivTree13, ivTree14, ivTree15, ivTree16, ivTree17, ivTree18, ivTree19, ivTree20,
            ivTree21, ivTree22, ivTree23, ivTree24, ivTree25, ivTree26, ivTree27, ivTree28, ivTree29, ivTree30
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ibTree.setOnClickListener {
            click()
            onBackPressed()
        }
        ibAds.setOnClickListener {
            click()
            adsButtonInterManager.showInterstitial()
        }
        ibSettings.setOnClickListener {
            click()
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        prefs.dayRange.apply {
            var time = dayStart
            var index = 0
            while (time <= dayEnd) {
                val treeIndex = treeIndex(prefs.getVolumeFor(time))
                imageViews[index].visibility = View.VISIBLE
                // treeIndex returns -1 when no tree applies, which clears the image but keeps the
                // slot visible.
                if (treeIndex == -1) {
                    imageViews[index].setImageBitmap(null)
                } else {
                    val treeKindIndex = prefs.getTreeKindIndexFor(time)
                    imageViews[index].setImageResource(getIsoTreeDrawableResId(treeKindIndex, treeIndex))
                }
                // Steps one day at a time, and dayEnd is inclusive: a range from day 1 to day 3
                // fills slots 0, 1 and 2.
                time += DateUtils.DAY_IN_MILLIS
                index++
            }
        }
    }

    override fun onResume() {
        super.onResume()
        adsButtonInterManager.loadInterstitial()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val counter = prefs.forestEntranceCounter
        // A counter of 0 shows the ad, 1 skips it and 2 shows it again, so the ad appears on the
        // first exit and on every second exit after that.
        if (counter % 2 == 0) {
            showInter()
        }
        prefs.forestEntranceCounter = counter + 1
        super.onBackPressed()
    }
}
