/*
 * Builds the process-wide helpers once, when Android creates the Application, and publishes them
 * as top-level properties for the rest of the app. Their setters are private to this file, so only
 * onCreate assigns them.
 */
package com.pelsalor.drinkwaterreminder.app

import android.app.Application
import com.pelsalor.drinkwaterreminder.notifications.NotifAlarmManger
import com.pelsalor.drinkwaterreminder.util.SoundPoolManager
import com.pelsalor.drinkwaterreminder.util.TypefaceTools

/**
 * Reading any of these before onCreate has run throws UninitializedPropertyAccessException.
 */
lateinit var app: WatterApp
    private set
lateinit var prefs: Prefs
    private set
lateinit var sounds: SoundPoolManager
    private set
lateinit var typefaceTools: TypefaceTools
    private set

class WatterApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        prefs = Prefs(this)
        sounds = SoundPoolManager(this)
        typefaceTools = TypefaceTools(this)
        // AlarmData reads prefs when built, so this comes last.
        notifAlarmManger = NotifAlarmManger()
    }

    companion object {
        lateinit var notifAlarmManger: NotifAlarmManger
    }
}
