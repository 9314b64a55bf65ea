// Stand-in for the Airship SDK's Firebase integration (shrunk name com.urbanairship.push.fcm.a).
package com.urbanairship.push.fcm

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.UAirship

object a {

    /**
     * Processes a received message: a message-center message id ("_uamid") puts that message,
     * unread, into the inbox, and a deep link ("^d") goes to the deep-link listener, as when the
     * user opens the notification.
     */
    @Suppress("UNUSED_PARAMETER")
    fun a(context: Context, message: RemoteMessage) {
        val data = message.data
        Log.i(UAirship.TAG, "Push received $data")
        val airship = UAirship.O()
        data["_uamid"]?.let { airship.messageCenter.inbox.add(it) }
        data["^d"]?.let { airship.deepLinkListener?.invoke(it) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun b(context: Context) {
        Log.i(UAirship.TAG, "Push token changed")
    }
}
