/*
 * Runs each service job once, in the app's order, and sends Robolectric's log to the console so
 * that the SDK calls show. It shares TrackingHost's services, action URL manager and push manager,
 * so later steps rest on earlier ones. Airship's enable registers the message-center URLs and
 * their badge, and the push and the URL reads below move that badge. Every service gets the same
 * event and config, so their output lines can be compared side by side.
 */
package com.raltalor.purple.android.app

import android.app.Activity
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import com.raltalor.purple.android.push.PushMessage
import com.raltalor.purple.android.tracking.AttributeConfig
import com.raltalor.purple.android.tracking.TrackingConfig
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

/**
 * The start: turns the three services on, calls each job once as the app would, and prints what
 * the services hand to their SDKs. Run it with `mvn -q test -Dtest=TrackingExample`.
 */
class TrackingExample : TrackingHost() {

    @Test
    fun run() {
        // Robolectric keeps log lines in memory; streaming them to stdout makes the SDKs' output
        // visible.
        ShadowLog.stream = System.out
        // Stands in for Facebook's server: this install came from an ad for the message center.
        System.setProperty("facebook.deferred_app_link", "purple://app/airship/messages/all")
        // Airship comes first so that its message-center handler exists when Facebook fetches the
        // deferred link on enable; otherwise no handler would take that link.
        val services = listOf(airship, adjust, facebook)
        println("== enable (Airship first)")
        services.forEach { it.enable() }

        println("== screen view")
        // With id 5, the name template "Issue {id}" resolves to "Issue 5".
        services.forEach { it.trackView(ViewEvent(mapOf("id" to "5")), TrackingConfig(mapOf("name" to "Issue {id}"))) }
        println("== action")
        val actionConfig = TrackingConfig(
            mapOf("token_android" to "abc123", "action" to "Open: Issue #{id}!"),
            mapOf("issue" to "{id}", "value" to "{price}")
        )
        // With id 5 and price 2.5, "{id}" becomes 5, "{price}" becomes 2.5, and the action becomes
        // "Open: Issue #5!".
        services.forEach { it.trackAction(ActionEvent(mapOf("id" to "5", "price" to "2.5")), actionConfig) }
        println("== purchase")
        val purchaseConfig = TrackingConfig(mapOf("token_android" to "def456", "action" to "Buy {product}"), mapOf("product" to "{product}"))
        services.forEach { it.trackPurchase(PurchaseEvent(1.5, "EUR", mapOf("product" to "issue-5")), purchaseConfig) }

        println("== attribute, removed attribute and tag (Airship)")
        airship.setAttribute("plan", AttributeConfig(mapOf("name" to "plan")), "pro")
        airship.removeAttribute("plan", AttributeConfig(mapOf("name" to "plan")))
        airship.setAttribute("news", AttributeConfig(mapOf("name" to "news"), mapOf("tag_group" to "interests")), true)

        println("== deep link to Adjust, and Adjust's deferred deep link")
        adjust.handleDeepLink(Uri.parse("purple://app/issues/5?adjust_tracker=abc123"))
        println("Adjust opens the deferred link itself: " + adjust.launchReceivedDeeplink(Uri.parse("purple://app/airship/messages/all")))

        // The message-center URL has a badge flow, so the !! holds; first() reads one emission.
        val badge = airship.getBadgeCountForTargetUrl("purple://app/airship/messages/all")!!
        println("== inbox badge: " + runBlocking { badge.first() })
        println("== push message and token")
        // A message with an _uamid entry adds an inbox message, so the next badge read rises by
        // one.
        pushManager.onPushMessage(PushMessage(RemoteMessage.Builder("sender@fcm").addData("_uamid", "m1").build()))
        pushManager.onTokenReceived("token-1")
        println("== inbox badge: " + runBlocking { badge.first() })
        println("== message center URLs")
        println("handled: " + actionUrlManager.handleActionUrl("purple://app/airship/messages/all"))
        // Opening message m1 reads it, so the last badge read drops back.
        println("handled: " + actionUrlManager.handleActionUrl("purple://app/airship/messages/m1"))
        println("== inbox badge: " + runBlocking { badge.first() })

        println("== activity resumed and paused (Adjust's session)")
        // Resuming and then pausing an activity moves Adjust's session to the foreground and then
        // to the background.
        Robolectric.buildActivity(Activity::class.java).setup().pause()

        println("== about")
        services.forEach { service ->
            val notices = service.getOpenSourceNotices().map { "${it.name} (${it.license.getName()})" }
            println("${service.name}: vendor ${service.vendorId}, version ${service.versionInfo}, notices $notices")
        }

        println("== disable")
        services.forEach { it.disable() }
        // Adjust logs from its own thread: give it a moment to finish.
        Thread.sleep(2000)
    }
}
