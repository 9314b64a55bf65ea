package com.raltalor.purple.android.push

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fans the push messages and tokens that the messaging platform hands over out to every
 * registered listener.
 */
class PushManager {

    interface PushListener {

        fun onPushMessage(pushMessage: PushMessage)

        fun onTokenReceived(token: String)
    }

    /**
     * Copy-on-write, so delivery can run while listeners are added.
     */
    private val listeners = CopyOnWriteArrayList<PushListener>()

    fun registerPushListener(listener: PushListener) {
        // Not deduplicated: a listener registered twice gets everything twice.
        listeners.add(listener)
    }

    fun onPushMessage(pushMessage: PushMessage) {
        listeners.forEach { it.onPushMessage(pushMessage) }
    }

    fun onTokenReceived(token: String) {
        listeners.forEach { it.onTokenReceived(token) }
    }
}
