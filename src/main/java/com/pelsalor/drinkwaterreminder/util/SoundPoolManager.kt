/*
 * Loads three raw sounds into a SoundPool and marks each one as loaded when SoundPool reports it
 * finished. A sound plays only if it has loaded and prefs.areSoundsOn is set. onPause releases the
 * pool and clears the flags, and onResume builds a new pool and loads the sounds again, so the two
 * calls must come in pairs. The top-level growth, click and forest functions play through the
 * shared sounds instance.
 */
package com.pelsalor.drinkwaterreminder.util

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool

import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.app.sounds

class SoundPoolManager (private val context: Context) : SoundPool.OnLoadCompleteListener  {

    /**
     * Replaced on each createSoundPool call, so after onResume it is a new pool whose sample IDs
     * are assigned again by loadSounds.
     */
    private lateinit var soundPool: SoundPool
    private var growthId: Int = 0
    private var clickId: Int = 0
    private var forestId: Int = 0
    private var isGrowthLoaded = false
    private var isClickLoaded = false
    private var isForestLoaded = false

    init {
        createSoundPool()
    }

    private fun createSoundPool() {

        @Suppress("DEPRECATION")
        soundPool = SoundPool(MAX_NUM_STREAMS, AudioManager.STREAM_MUSIC, 0)

        soundPool.setOnLoadCompleteListener(this)

        loadSounds()
    }

    private fun playSound(soundID: Int) {
        // Plays once (loop 0) at normal speed and full volume on both channels. MAX_NUM_STREAMS
        // allows at most two sounds at the same time.
        soundPool.play(soundID, DEFAULT_VOLUME, DEFAULT_VOLUME, STREAM_PRIORITY, LOOP_MODE, PLAYBACK_RATE)
    }

    fun loadSounds() {
        clickId = soundPool.load(context, R.raw.click, SOUND_PRIORITY)
        growthId = soundPool.load(context, R.raw.growth, SOUND_PRIORITY)
        forestId = soundPool.load(context, R.raw.forest, SOUND_PRIORITY)
    }

    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        // Matches the finished sample against the IDs that loadSounds received from load.
        when (sampleId) {
            clickId -> isClickLoaded = true
            growthId -> isGrowthLoaded = true
            forestId -> isForestLoaded = true
        }
    }

    /**
     * release frees the pool, so every sound counts as not loaded until onResume has rebuilt it.
     */
    fun onPause() {
        soundPool.release()
        isGrowthLoaded = false
        isClickLoaded = false
        isForestLoaded = false
    }

    fun onResume() {
        createSoundPool()
    }

    enum class Sound {
        Growth,
        Click,
        Forest
    }

    fun playSound(sound: Sound) {
        // Returns silently when sounds are off or the sample has not finished loading, so an early
        // call plays nothing.
        if (!prefs.areSoundsOn)
            return

        when (sound) {
            Sound.Click -> if (isClickLoaded) playSound(clickId)
            Sound.Growth -> if (isGrowthLoaded) playSound(growthId)
            Sound.Forest -> if (isForestLoaded) playSound(forestId)
        }
    }

    companion object {
        const val DEFAULT_VOLUME = 1.0f
        private const val PLAYBACK_RATE = 1.0f
        private const val LOOP_MODE = 0
        private const val SOUND_PRIORITY = 1
        private const val STREAM_PRIORITY = 0
        private const val LOAD_STATUS_SUCCESS = 0
        private const val MAX_NUM_STREAMS = 2
    }
}

fun growth() {
    sounds.playSound(SoundPoolManager.Sound.Growth)
}


fun click() {
    sounds.playSound(SoundPoolManager.Sound.Click)
}


fun forest() {
    sounds.playSound(SoundPoolManager.Sound.Forest)
}
