/*
 * A purchase event with an amount and a currency code beside the template parameters. Either may
 * be null, and toString lists all three.
 */
package com.raltalor.purple.android.tracking.purchase

import com.raltalor.purple.android.tracking.TrackingEvent

class PurchaseEvent(
    val value: Double?,
    val currencyCode: String?,
    optionalParameters: Map<String, String> = emptyMap()
) : TrackingEvent(optionalParameters) {

    override fun toString(): String =
        "PurchaseEvent(value=$value, currencyCode=$currencyCode, optionalParameters=$optionalParameters)"
}
