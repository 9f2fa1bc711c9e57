package com.pelsalor.drinkwaterreminder

import android.app.Activity
import android.media.SoundPool
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool
import com.pelsalor.drinkwaterreminder.app.sounds
import com.pelsalor.drinkwaterreminder.util.SoundPoolManager

/** Resource name of the drawable an image view shows, or of a view's background. */
fun ImageView.drawableName(): String = resName(shadowOf(drawable).createdFromResId)
fun View.backgroundName(): String = resName(shadowOf(background).createdFromResId)
fun View.resName(id: Int): String = resources.getResourceEntryName(id)

inline fun <reified A : Activity> launch(): A = Robolectric.buildActivity(A::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

fun View.touch(action: Int, y: Float) {
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, width / 2f, y, 0))
}

/** Picks a value as a user's scroll does: the value, then the change listener. */
fun NumberPicker.pick(newValue: Int) {
    val oldValue = value
    value = newValue
    shadowOf(this).onValueChangeListener.onValueChange(this, oldValue, newValue)
}

/** The app's sound pool, as Robolectric sees it. */
fun soundPool(): ShadowSoundPool =
    shadowOf(SoundPoolManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(sounds) as SoundPool)
