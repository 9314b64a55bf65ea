// Stand-in for the Airship SDK: the message center and its inbox. There is no server to ask for
// messages: the inbox holds those that pushes brought, and every change tells its listeners.
package com.urbanairship.messagecenter

import android.util.Log
import com.urbanairship.UAirship
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MessageCenter internal constructor() {

    val inbox = Inbox()

    /** Shows the message center. */
    fun t() {
        Log.i(UAirship.TAG, "Message center shown")
    }

    /** Shows one message, which is then read. */
    fun u(messageId: String) {
        Log.i(UAirship.TAG, "Message shown $messageId")
        inbox.read(messageId)
    }

    companion object {
        @JvmStatic
        fun shared(): MessageCenter = UAirship.O().messageCenter
    }

    class Inbox internal constructor() {

        private val unread = ConcurrentHashMap.newKeySet<String>()

        private val listeners = CopyOnWriteArrayList<() -> Unit>()

        /** The number of unread messages. */
        fun o(): Int = unread.size

        /** Adds a listener. */
        fun e(listener: () -> Unit) {
            listeners.add(listener)
        }

        /** Removes a listener. */
        fun w(listener: () -> Unit) {
            listeners.remove(listener)
        }

        /** Refreshes the inbox, which only tells the listeners. */
        fun j() = changed()

        internal fun add(messageId: String) {
            unread.add(messageId)
            changed()
        }

        internal fun read(messageId: String) {
            if (unread.remove(messageId)) changed()
        }

        private fun changed() = listeners.forEach { it() }
    }
}
