/*
 * Pins the edge cases that the jobs rest on: Adjust's app-token and event checks, Facebook's
 * missing or non-numeric values, and ActionUrlManager's first-match routing. Each test uses
 * TrackingHost's services and its shared action URL manager.
 */
package com.raltalor.purple.android.app

import android.app.Application
import android.content.res.Resources
import com.adjust.sdk.Adjust
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.app.tracking.adjust.AdjustTrackingService
import com.raltalor.purple.android.config.ReleaseMode
import com.raltalor.purple.android.tracking.TrackingConfig
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.regex.Pattern

/**
 * The rules and error paths that the jobs rest on.
 */
class TrackingRulesTest : TrackingHost() {

    @Test
    fun adjustRules() {
        // Wraps the test application but answers an empty string for the Adjust app token, so only
        // that resource differs.
        val emptyToken = object : Application() {
            init {
                attachBaseContext(application)
            }

            override fun getResources(): Resources = object : Resources(application.assets, application.resources.displayMetrics, application.resources.configuration) {
                override fun getString(id: Int) = if (id == R.string.tracking_adjust_app_token) "" else super.getString(id)
            }
        }
        // An empty token is expected to log an error and leave Adjust unstarted, with no
        // activityHandler.
        AdjustTrackingService(createContext(ReleaseMode.DEBUG, emptyToken)).enable()
        assertEquals(listOf("Invalid app token for Adjust"), logs("AdjustTrackingService"))
        assertNull(Adjust.getDefaultInstance().field("activityHandler"))

        adjust.enable()
        val token = TrackingConfig(mapOf("token_android" to "abc123"))
        // A purchase without a currency, one without an amount and an action without token_android
        // are all expected to send nothing, so the def456 action must be the first event.
        adjust.trackPurchase(PurchaseEvent(1.5, null), token)
        adjust.trackPurchase(PurchaseEvent(null, "EUR"), token)
        adjust.trackAction(ActionEvent(), TrackingConfig())
        adjust.trackAction(ActionEvent(), TrackingConfig(mapOf("token_android" to "def456")))
        // Only the session, which the first event sent starts, comes before it.
        await { "Added package 2 (event'def456')" in logs("Adjust") }
    }

    @Test
    fun facebookRules() {
        // An action without an action property logs nothing, and a value that is not a number
        // leaves out valueToSum.
        facebook.trackAction(ActionEvent(), TrackingConfig())
        facebook.trackAction(ActionEvent(), TrackingConfig(mapOf("action" to "Open"), mapOf("value" to "many")))
        assertEquals(listOf("logEvent Open {value=many}"), logs("AppEventsLogger"))
        // A purchase without an amount is expected to throw a NullPointerException.
        assertThrows(NullPointerException::class.java) { facebook.trackPurchase(PurchaseEvent(null, "EUR"), TrackingConfig()) }
    }

    @Test
    fun actionUrlRouting() {
        // Records which handler saw which URL, so the test can show that each URL reaches at most
        // one handler.
        val asked = mutableListOf<String>()
        fun handler(pattern: String, answer: Boolean) = object : ActionUrlHandler {
            override fun getSupportedActionUrls() = listOf(Pattern.compile(pattern))
            override fun handleActionUrl(actionUrl: ActionUrl) = answer.also { asked.add("$pattern ${actionUrl.actionUri}") }
        }
        val issues = handler("purple://app/issues/\\d+", false)
        actionUrlManager.addActionUrlHandler(issues)
        actionUrlManager.addActionUrlHandler(handler("purple://app/.*", true))
        // The first handler whose pattern matches decides, even when it answers false; the
        // catch-all is never asked.
        assertFalse(actionUrlManager.handleActionUrl("purple://app/issues/5"))
        // matches() needs the whole URL, so "/comments" misses "\d+" and goes to the catch-all,
        // which answers true.
        assertTrue(actionUrlManager.handleActionUrl("purple://app/issues/5/comments"))
        // No pattern matches, so no handler is asked and the result is false.
        assertFalse(actionUrlManager.handleActionUrl("https://example.com/"))
        actionUrlManager.removeActionUrlHandler(issues)
        // With the issue handler removed, the same URL reaches the catch-all and is handled.
        assertTrue(actionUrlManager.handleActionUrl("purple://app/issues/5"))
        assertEquals(
            listOf("purple://app/issues/\\d+ purple://app/issues/5", "purple://app/.* purple://app/issues/5/comments", "purple://app/.* purple://app/issues/5"),
            asked
        )
    }
}
