@file:JvmName("SoundPoolManagerKt")

package com.pelsalor.drinkwaterreminder.util

import com.pelsalor.drinkwaterreminder.app.sounds

/**
 * Shorthands that play through the shared sounds instance.
 */
fun growth() {
    sounds.playSound(SoundPoolManager.Sound.Growth)
}


fun click() {
    sounds.playSound(SoundPoolManager.Sound.Click)
}


fun forest() {
    sounds.playSound(SoundPoolManager.Sound.Forest)
}
