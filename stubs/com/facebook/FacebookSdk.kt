// Stand-in for the Facebook SDK, which serves no build under the shrunk names that the service
// calls: each call writes one log line with the value that it received.
package com.facebook

import android.util.Log

object FacebookSdk {

    fun I(value: Boolean) = log("I($value)")

    fun J(value: Boolean) = log("J($value)")

    fun K(value: Boolean) = log("K($value)")

    fun L(value: Boolean) = log("L($value)")

    fun c(behavior: LoggingBehavior) = log("c($behavior)")

    private fun log(call: String) {
        Log.d("FacebookSdk", call)
    }
}
