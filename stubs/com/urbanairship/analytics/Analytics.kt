// Stand-in for the Airship SDK: its analytics write each screen and event to the log.
package com.urbanairship.analytics

import android.util.Log
import com.urbanairship.UAirship

class Analytics internal constructor() {

    /** Tracks a screen. */
    fun G(screen: String) {
        Log.i(UAirship.TAG, "Screen $screen")
    }

    /** Adds an event. */
    fun r(event: CustomEvent) {
        Log.i(UAirship.TAG, "Event $event")
    }
}
