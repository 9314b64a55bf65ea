// Stand-in for the Facebook SDK's app events, an ad service: each event is written to the log,
// with its parameters, instead of being sent.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String, parameters: Bundle) = log("logEvent $eventName", parameters)

    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle) =
        log("logEvent $eventName valueToSum=$valueToSum", parameters)

    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency, parameters: Bundle) =
        log("logPurchase $purchaseAmount $currency", parameters)

    private fun log(event: String, parameters: Bundle) {
        Log.i("AppEventsLogger", "$event " + parameters.keySet().sorted().associateWith { parameters.getString(it) })
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
