// Stand-in for the Airship SDK, a push and engagement service that serves no build under the
// shrunk names that the service calls. Each call that does the SDK's work writes one log line
// (tag Airship) with what it received.
package com.urbanairship

import android.app.Application
import android.util.Log
import com.urbanairship.analytics.Analytics
import com.urbanairship.channel.NamedUser
import com.urbanairship.messagecenter.MessageCenter
import com.urbanairship.push.PushManager

class UAirship private constructor(application: Application) {

    private val pushManager = PushManager(application)

    private val analytics = Analytics()

    val namedUser = NamedUser()

    internal val messageCenter = MessageCenter()

    internal var deepLinkListener: ((String) -> Boolean)? = null

    /** Switches the SDK on or off, which the stand-in only logs. */
    fun M(enabled: Boolean) {
        Log.i(TAG, "M($enabled)")
    }

    /** The push manager. */
    fun A() = pushManager

    /** The analytics. */
    fun h() = analytics

    /** Keeps the listener for the deep links that Airship's content opens. */
    fun N(listener: (String) -> Boolean) {
        deepLinkListener = listener
    }

    companion object {

        internal const val TAG = "Airship"

        @Volatile
        private var shared: UAirship? = null

        /** The shared instance, once taken off. */
        @JvmStatic
        fun O(): UAirship = shared ?: throw IllegalStateException("Takeoff must be called first")

        /** Takes off and hands the ready instance to the callback. */
        @JvmStatic
        fun P(application: Application, options: AirshipConfigOptions, callback: (UAirship) -> Unit) {
            val airship = UAirship(application)
            shared = airship
            Log.i(TAG, "Takeoff $options")
            // The callback runs here on the caller's thread before P returns, while the SDK takes
            // off in the background.
            callback(airship)
        }
    }
}
