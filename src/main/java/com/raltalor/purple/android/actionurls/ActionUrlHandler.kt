package com.raltalor.purple.android.actionurls

import java.util.regex.Pattern

/**
 * Handles the action URLs that match one of its patterns.
 */
interface ActionUrlHandler {

    /**
     * Each pattern must match the whole URL, not just a part of it, to claim it.
     */
    fun getSupportedActionUrls(): List<Pattern>

    fun handleActionUrl(actionUrl: ActionUrl): Boolean
}
