/*
 * Builds the app's notification channel and builders tied to its fixed id. checkApi throws
 * IllegalStateException below API 26.
 */
package compat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The channel the app's notifications are posted on (API 26+). */
object NotificationChannels {
    /**
     * The channel, newBuilder and setChannel all use this id, so notifications land on the channel
     * created here.
     */
    private const val ID = "com.example.app.NOTIFICATIONS"

    fun checkApi() = check(Build.VERSION.SDK_INT >= 26) { "Notification channels need API 26" }

    fun createChannel(name: CharSequence?) = NotificationChannel(ID, name, NotificationManager.IMPORTANCE_DEFAULT)

    fun newBuilder(context: Context) = Notification.Builder(context, ID)

    fun setChannel(builder: Notification.Builder): Notification.Builder = builder.setChannelId(ID)
}
