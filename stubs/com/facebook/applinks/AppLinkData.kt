// Stand-in for the Facebook SDK's deferred app links. Facebook's server, which knows whether this
// install came from an ad, can't be reached: the link is the one that the system property
// facebook.deferred_app_link names, and there is none when it is unset.
package com.facebook.applinks

import android.content.Context
import android.net.Uri

class AppLinkData private constructor(private val targetUri: Uri) {

    /** The link's target. */
    fun g(): Uri = targetUri

    interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun fetchDeferredAppLinkData(context: Context, completionHandler: CompletionHandler) {
            val link = System.getProperty("facebook.deferred_app_link")
            // Answers at once here; the SDK answers asynchronously.
            completionHandler.onDeferredAppLinkDataFetched(link?.let { AppLinkData(Uri.parse(it)) })
        }
    }
}
