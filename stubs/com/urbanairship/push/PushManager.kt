// Stand-in for the Airship SDK: its push manager, whose switches are logged, and the registry that
// creates Android's notification channels.
package com.urbanairship.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.urbanairship.UAirship
import com.urbanairship.push.m.g_2

class PushManager internal constructor(private val context: Context) {

    fun T(value: Boolean) = log("T", value)

    fun V(value: Boolean) = log("V", value)

    fun U(value: Boolean) = log("U", value)

    /** The notification-channel registry. */
    fun z() = ChannelRegistry()

    private fun log(switch: String, value: Boolean) {
        Log.i(UAirship.TAG, "PushManager.$switch($value)")
    }

    inner class ChannelRegistry {

        /** Creates the channel. */
        fun e(channel: g_2) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(channel.id, channel.name, channel.importance))
            Log.i(UAirship.TAG, "Channel created $channel")
        }
    }
}
