/*
 * Names the Facebook Platform License and builds its text from the raw facebook_summary resource;
 * FacebookTrackingService's companion hands over one instance when it initialises.
 */
package com.raltalor.purple.android.app.tracking.facebook

import android.content.Context
import i.a.a.d.l_2

/**
 * Represents the Facebook Platform License.
 */
class FacebookLicense : l_2() {

    override fun c(context: Context): String {
        return a(context, R.raw.facebook_summary)
    }

    override fun getName(): String {
        return "Facebook Platform License"
    }

    companion object {
        private const val serialVersionUID: Long = 6699173060467704053L
    }
}
