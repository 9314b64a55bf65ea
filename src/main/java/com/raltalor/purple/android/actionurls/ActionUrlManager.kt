package com.raltalor.purple.android.actionurls

import android.net.Uri
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes the app's action URLs to the registered handlers.
 */
class ActionUrlManager {

    /**
     * Copy-on-write, so handlers can be added or removed while a URL is being routed.
     */
    private val handlers = CopyOnWriteArrayList<ActionUrlHandler>()

    fun addActionUrlHandler(handler: ActionUrlHandler) {
        // A handler that registers again is still asked only once.
        handlers.addIfAbsent(handler)
    }

    fun removeActionUrlHandler(handler: ActionUrlHandler) {
        handlers.remove(handler)
    }

    /**
     * Hands the URL to the first handler with a pattern that matches it whole; false when none
     * does.
     */
    fun handleActionUrl(url: String): Boolean {
        val handler = handlers.firstOrNull { handler ->
            handler.getSupportedActionUrls().any { it.matcher(url).matches() }
        }
        // The first matching handler's answer is final: if it returns false, later handlers are
        // not tried.
        return handler?.handleActionUrl(ActionUrl(Uri.parse(url))) ?: false
    }
}
