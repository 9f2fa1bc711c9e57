/*
 * Handles each alarm broadcast. It first schedules the next alarm through the shared AlarmData, so
 * the reminders keep repeating, and then posts a notification. On Android O and later it creates
 * the notification channel before building the notification on that channel. Tapping the
 * notification opens MainActivity, and the notification clears itself when tapped.
 */
package com.pelsalor.drinkwaterreminder.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.activity.MainActivity
import com.pelsalor.drinkwaterreminder.app.TAGG
import com.pelsalor.drinkwaterreminder.app.WatterApp

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAGG, "AlarmReceiver onReceive")
        val alarm = WatterApp.notifAlarmManger.alarm

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The next alarm is scheduled before the notification is built. Because next skips the
        // coming 10 seconds, this picks a slot later than the one that just fired.
        alarm.set(context, am)

        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val title = context.getString(R.string.app_name)
        val text = context.getString(R.string.notification_content)

        val mBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creating notification channel
            val name = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(context.getString(R.string.channel_id), name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lightColor = Color.BLUE
            // Calling this on every broadcast is harmless, because creating a channel with an ID
            // that already exists does not add a second channel.
            mNotificationManager.createNotificationChannel(mChannel)
            mBuilder = NotificationCompat.Builder(context, context.getString(R.string.channel_id))
        }else{
            mBuilder = NotificationCompat.Builder(context)
        }
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification)

        val notificationIntent = Intent(context, MainActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front instead
        // of stacking a new copy.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val contentIntent = PendingIntent.getActivity(context, 2, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        mBuilder.setContentIntent(contentIntent)

        // The fixed ID 1 means each reminder replaces the previous one if it is still shown.
        mNotificationManager.notify(1, mBuilder.build())

    }

}
