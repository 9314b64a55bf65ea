/*
 * Checks each service job through what the SDKs write to Robolectric's log. JUnit builds a new
 * instance for each test, so each test gets new services and a new action URL manager and push
 * manager. Most tests enable a service, call one job and compare the last log lines, so only that
 * job's lines are read. Adjust works on its own thread, so its checks poll with await; the Airship
 * and Facebook lines are asserted right after the calls.
 */
package com.raltalor.purple.android.app

import android.app.Activity
import android.app.NotificationManager
import android.net.Uri
import com.adjust.sdk.Adjust
import com.google.firebase.messaging.RemoteMessage
import com.raltalor.purple.android.app.tracking.airship.AirshipTrackingService
import com.raltalor.purple.android.app.tracking.facebook.FacebookLicense
import com.raltalor.purple.android.app.tracking.facebook.FacebookTrackingService
import com.raltalor.purple.android.config.ReleaseMode
import com.raltalor.purple.android.push.PushMessage
import com.raltalor.purple.android.tracking.AttributeConfig
import com.raltalor.purple.android.tracking.TrackingConfig
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * One test for each job of the three services.
 */
class TrackingJobsTest : TrackingHost() {

    /**
     * The message-center URL that Airship handles and keeps a badge count for.
     */
    private val all = "purple://app/airship/messages/all"

    /**
     * Sends a Firebase RemoteMessage with one data entry through the shared PushManager to every
     * listener.
     */
    private fun push(key: String, value: String) =
        pushManager.onPushMessage(PushMessage(RemoteMessage.Builder("sender@fcm").addData(key, value).build()))

    @Test
    fun adjustStartAndStop() {
        // A disable before any enable is expected to leave Adjust reporting enabled.
        adjust.disable()
        assertTrue(Adjust.isEnabled())
        adjust.enable()
        // In DEBUG mode, which TrackingHost sets, Adjust must log a line that starts with SANDBOX.
        assertTrue(logs("Adjust").any { it.startsWith("SANDBOX") })
        // Adjust applies the switch on its own thread, so the state is polled rather than read
        // once.
        await { Adjust.isEnabled() }
        adjust.disable()
        await { !Adjust.isEnabled() }
    }

    @Test
    fun adjustSession() {
        adjust.enable()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Reflection reaches Adjust's private activityHandler and its internalState, whose
        // background flag must follow the activity's pause and resume.
        val state = Adjust.getDefaultInstance().field("activityHandler")!!.field("internalState")!!
        activity.pause()
        assertTrue(state.javaClass.getField("background").getBoolean(state))
        activity.resume()
        assertFalse(state.javaClass.getField("background").getBoolean(state))
    }

    @Test
    fun actions() {
        adjust.enable()
        airship.enable()
        // The Home view tracked here is expected to reappear as Airship's view property on the
        // action.
        airship.trackView(ViewEvent(), TrackingConfig(mapOf("name" to "Home")))
        // A 40-character tail makes the action name long enough that Facebook's version is cut.
        val name = "x".repeat(40)
        val config = TrackingConfig(
            mapOf("token_android" to "abc{id}", "action" to "Open: Issue #{id}! $name"),
            mapOf("issue" to "{id}", "value" to "{price}", "author" to "{author}")
        )
        listOf(adjust, airship, facebook).forEach { it.trackAction(ActionEvent(mapOf("id" to "5", "price" to "2.5")), config) }
        // The token "abc{id}" resolves to abc5; the session is package 1, so the action arrives as
        // package 2.
        await { "Added package 2 (event'abc5')" in logs("Adjust") }
        // Facebook's name drops ":", "#" and "!" and is cut to 40 characters: the 13 of "Open
        // Issue 5 " plus 27 x's.
        val facebookName = "Open Issue 5 " + name.take(27)
        // Facebook takes valueToSum from the value parameter, 2.5, and gets the missing author as
        // an empty string.
        assertEquals(listOf("logEvent $facebookName valueToSum=2.5 {author=, issue=5, value=2.5}"), logs("AppEventsLogger"))
        // Airship keeps the full name, leaves out the empty author and adds the last tracked view.
        assertEquals("Event CustomEvent(name=Open: Issue #5! $name, value=null, properties={issue=5, value=2.5, view=Home})", logs("Airship").last())
    }

    @Test
    fun purchases() {
        adjust.enable()
        airship.enable()
        val config = TrackingConfig(mapOf("token_android" to "abc123", "action" to "Buy {product}"), mapOf("product" to "{product}"))
        listOf(adjust, airship, facebook).forEach { it.trackPurchase(PurchaseEvent(1.5, "EUR", mapOf("product" to "issue-5")), config) }
        // Adjust's purchase carries the amount with five decimals, the currency and the filled
        // token.
        await { "Added package 2 (event(1.50000 EUR, 'abc123'))" in logs("Adjust") }
        assertEquals(listOf("logPurchase 1.5 EUR {product=issue-5}"), logs("AppEventsLogger"))
        // Airship uses the amount as the event's value and the filled "Buy {product}" as its name.
        assertEquals("Event CustomEvent(name=Buy issue-5, value=1.5, properties={product=issue-5})", logs("Airship").last())
    }

    @Test
    fun screens() {
        airship.enable()
        airship.trackView(ViewEvent(mapOf("id" to "5")), TrackingConfig(mapOf("name" to "Issue {id}")))
        // A view writes the screen and a "View entered" event that holds the screen's name.
        val tracked = listOf("Screen Issue 5", "Event CustomEvent(name=View entered, value=null, properties={view=Issue 5})")
        assertEquals(tracked, logs("Airship").takeLast(2))
        // A blank name, a name that resolves to blank and a missing name track nothing.
        listOf(mapOf("name" to " "), mapOf("name" to "{missing}"), mapOf()).forEach { airship.trackView(ViewEvent(), TrackingConfig(it)) }
        assertEquals(tracked, logs("Airship").takeLast(2))
    }

    @Test
    fun attributesAndTags() {
        airship.enable()
        val plan = AttributeConfig(mapOf("name" to "plan"))
        val news = AttributeConfig(mapOf("name" to "news"), mapOf("tag_group" to "interests"))
        airship.setAttribute("plan", plan, "pro")
        // Removing the attribute shows the named user's attributes as an empty map.
        airship.removeAttribute("plan", plan)
        airship.setAttribute("news", news, true)
        // This boolean has no tag_group and is expected to write no Airship line, so the last four
        // lines come from the other four calls.
        airship.setAttribute("news", AttributeConfig(mapOf("name" to "news")), false)
        // False takes news out of the interests group and leaves the group empty.
        airship.setAttribute("news", news, false)
        assertEquals(
            listOf("attributes {plan=pro}", "attributes {}", "tags {interests=[news]}", "tags {interests=[]}").map { "Named user user-1 $it" },
            logs("Airship").takeLast(4)
        )
    }

    @Test
    fun deepLinks() {
        adjust.enable()
        airship.enable()
        // The adjust_tracker parameter is expected to reach Adjust as its first sdk_click package.
        adjust.handleDeepLink(Uri.parse("purple://app/issues/5?adjust_tracker=abc123"))
        await { "Added sdk_click 1" in logs("Adjust") }
        // Adjust's deferred link is expected to give false for the message-center URL and true for
        // the issue URL.
        assertFalse(adjust.launchReceivedDeeplink(Uri.parse(all)))
        assertTrue(adjust.launchReceivedDeeplink(Uri.parse("purple://app/issues/5")))
        // A push whose ^d entry is a message URL is expected to open that message in Airship.
        push("^d", "purple://app/airship/messages/m1")
        assertEquals("Message shown m1", logs("Airship").last())
        System.setProperty("facebook.deferred_app_link", all)
        facebook.enable()
        // The second enable of the same instance must not handle the link again: only one
        // "Handled" line is expected.
        facebook.enable()
        System.setProperty("facebook.deferred_app_link", "purple://app/issues/5")
        // A new instance fetches again, but no registered handler matches the issue URL, so it is
        // logged as not handled.
        FacebookTrackingService(context).enable()
        // The system property is shared by the whole process, so it is cleared before other tests
        // run.
        System.clearProperty("facebook.deferred_app_link")
        assertEquals(
            listOf("Handled deferred deep link: $all", "Did not handle deferred deep link: purple://app/issues/5"),
            logs("FacebookTrackingService")
        )
    }

    @Test
    fun push() {
        airship.enable()
        push("_uamid", "m1")
        // A message whose original object is not a RemoteMessage is expected to leave no Airship
        // line.
        pushManager.onPushMessage(PushMessage("a message of another platform"))
        pushManager.onTokenReceived("token-1")
        assertEquals(listOf("Push received {_uamid=m1}", "Push token changed"), logs("Airship").takeLast(2))
    }

    @Test
    fun messageCenterUrls() {
        airship.enable()
        // Once Airship is enabled, its handler takes both message-center URLs; the issue URL finds
        // no handler.
        assertTrue(actionUrlManager.handleActionUrl(all))
        assertTrue(actionUrlManager.handleActionUrl("purple://app/airship/messages/m1"))
        assertFalse(actionUrlManager.handleActionUrl("purple://app/issues/5"))
        assertEquals(listOf("Message center shown", "Message shown m1"), logs("Airship").takeLast(2))
    }

    @Test
    fun inboxBadge() {
        airship.enable()
        val counts = mutableListOf<Int>()
        runBlocking {
            // Dispatchers.Unconfined starts collecting at once, so every count is recorded as it
            // changes; the cancel below ends the collection so that runBlocking, which waits for
            // its children, can return.
            val collecting = launch(Dispatchers.Unconfined) { airship.getBadgeCountForTargetUrl(all)!!.collect { counts.add(it) } }
            push("_uamid", "m1")
            actionUrlManager.handleActionUrl("purple://app/airship/messages/m1")
            collecting.cancel()
        }
        // The count on collecting, again on the inbox's refresh, then after the push and after reading.
        assertEquals(listOf(0, 0, 1, 0), counts)
        // Only message-center URLs are expected to have a badge flow.
        assertNull(airship.getBadgeCountForTargetUrl("purple://app/issues/5"))
    }

    @Test
    fun facebookStartAndStop() {
        facebook.enable()
        facebook.enable()
        facebook.disable()
        // J is expected only on the first enable; each enable logs I(true) and K(true), and
        // disable logs I(false) and K(false).
        assertEquals(listOf("J(true)", "I(true)", "K(true)", "I(true)", "K(true)", "I(false)", "K(false)"), logs("FacebookSdk"))
    }

    @Test
    fun airshipStartAndStop() {
        airship.enable()
        airship.enable()
        // Two enables must take off once, with h0=false in DEBUG and the channel id
        // notifications_airship.
        assertEquals(1, logs("Airship").count { it.startsWith("Takeoff") && "h0=false" in it && "k0=notifications_airship" in it })
        val channel = application.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("notifications_airship")
        assertEquals("Notifications", channel.name)
        // Enabling sets the named user to UserIdProvider's id.
        assertTrue("Named user user-1" in logs("Airship"))
        assertTrue(actionUrlManager.handleActionUrl(all))
        airship.disable()
        // Disabling is expected to log M(false) last and to drop the message-center handler, as
        // the next line checks.
        assertEquals("M(false)", logs("Airship").last())
        assertFalse(actionUrlManager.handleActionUrl(all))
        // A RELEASE context is expected to take off with h0=true.
        AirshipTrackingService(createContext(ReleaseMode.RELEASE)).enable()
        assertTrue(logs("Airship").last { it.startsWith("Takeoff") }.contains("h0=true"))
    }

    @Test
    fun about() {
        val about = listOf(adjust, airship, facebook).map { service ->
            "${service.vendorId} ${service.versionInfo} " + service.getOpenSourceNotices().map { "${it.name}: ${it.license.getName()}" }
        }
        // Each entry is the vendor, the version and the notices as name and license name; Airship
        // lists none.
        assertEquals(
            listOf(
                "adjust 4.32.0 (v4.32.0) [Adjust Android SDK: MIT License]",
                "airship stand-in (stubs) []",
                "facebook stand-in (stubs) [Facebook SDK for Android: Facebook Platform License]"
            ),
            about
        )
        assertTrue(adjust.getOpenSourceNotices().single().license.c(application).startsWith("Permission is hereby granted"))
        val facebookLicense = facebook.getOpenSourceNotices().single().license
        // Facebook's notice is expected to resolve its license to FacebookLicense.
        assertTrue(facebookLicense is FacebookLicense)
        assertTrue(facebookLicense.c(application).startsWith("You may use, copy, modify and distribute the Facebook SDK"))
    }
}
