package com.pelsalor.drinkwaterreminder

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start, with Robolectric as the Android host: launches what the manifest marks as launcher and
 * prints what the screen shows. It asserts nothing; run it alone with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        ShadowLooper.idleMainLooper()
        println("Started ${activity.javaClass.simpleName}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) view.resName(view.id) else "-"
        when (view) {
            is TextView -> println("$name: ${view.text}")
            is ImageView -> view.drawable?.let { println("$name: ${resName(view, shadowOf(it).createdFromResId)}") }
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }

    private fun resName(view: View, id: Int) = if (id > 0) view.resName(id) else "(no resource)"
}
