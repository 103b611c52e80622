/*
 * Posts one notification showing an unread message count, which launchers may show as a badge.
 * Tapping it opens the home screen on the messages fragment. Each call with a positive count
 * cancels the notification this instance last posted and reposts it under the next id. On Android
 * O and later it first registers a low-importance channel. The id counter belongs to the instance,
 * so a new instance starts again from 0.
 */
package com.priralia.util

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

import com.priralia.R
import com.priralia.ui.homescreen.HomeScreenActivity

class BadgeUtilsManager(c: Context) {
    private val context = c
    private var mNotificationManager: NotificationManager? = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var notificationId: Int = 0

    fun createNotificationWithCount(count: Int) {
        // A zero or negative count posts nothing and leaves any earlier notification showing.
        if(count > 0) {
            // Example: the first call cancels id 0, where nothing was posted, then posts id 1. The
            // next call cancels 1 and posts 2.
            if(mNotificationManager != null) mNotificationManager!!.cancel(notificationId)
            notificationId += 1

            val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)

            val mBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                    .setContentTitle(context.resources.getString(R.string.you_receive_messages))
                    .setContentText(count.toString())
                    .setLargeIcon(bmp)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(context.resources.getColor(R.color.colorPrimaryDark))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setNumber(count)
                    .setContentIntent(getIntentForMessages())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, a notification is only shown on a registered channel. Registering an
                // existing channel id again does not create a second channel.
                setupNotificationChannel()
                mBuilder.setChannelId(NOTIFICATION_CHANNEL)
            }

            val notification = mBuilder.build()
            if(mNotificationManager != null) mNotificationManager!!.notify(notificationId, notification)
        }
    }

    private fun getIntentForMessages(): PendingIntent {
        val intent = Intent(context, HomeScreenActivity::class.java)
        intent.putExtra(HomeScreenActivity.NOTIFICATION_CLICK, HomeScreenActivity.MESSAGES_FRAGMENT)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntent(intent)

        // With request code 0 and FLAG_UPDATE_CURRENT, each call reuses one PendingIntent and
        // refreshes its extras instead of making a new one.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun setupNotificationChannel() {
        val channel = NotificationChannel(NOTIFICATION_CHANNEL, context.resources.getString(R.string.message),
                NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        if(mNotificationManager != null) mNotificationManager!!.createNotificationChannel(channel)
    }

    companion object {
        private const val NOTIFICATION_CHANNEL = "badge_messages_count"
    }
}
