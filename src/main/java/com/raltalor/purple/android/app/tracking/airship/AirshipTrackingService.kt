/*
 * Connects the app's tracking layer to the Airship SDK. Push messages and tokens from the push
 * manager go to Airship's FCM classes, and Airship is started once, on the first enable, after a
 * default Firebase app exists. Configured views, actions and purchases become Airship custom
 * events, and attributes become named-user attributes or tag-group tags. trackView stores the last
 * screen name, which trackAction adds to its events. Message-center action URLs and a badge-count
 * flow are also served.
 */
package com.raltalor.purple.android.app.tracking.airship

import android.app.NotificationManager
import android.util.Log
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.config.ReleaseMode
import com.raltalor.purple.android.push.PushManager
import com.raltalor.purple.android.push.PushMessage
import com.raltalor.purple.android.tracking.BaseTrackingService
import com.raltalor.purple.android.tracking.TrackingServiceContext
import com.raltalor.purple.android.tracking.TrackingConfig
import com.raltalor.purple.android.tracking.AttributeConfig
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.UAirship
import com.urbanairship.analytics.CustomEvent
import com.urbanairship.messagecenter.MessageCenter

import java.util.regex.Pattern

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.sendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.runBlocking

class AirshipTrackingService(trackingServiceContext: TrackingServiceContext) :
    BaseTrackingService(trackingServiceContext), PushManager.PushListener, ActionUrlHandler {

    companion object : l.c() {

        /**
         * Group 1 captures everything after "messages/" and is used as the message id. The pattern
         * also matches ".../messages/all", which is why handleActionUrl tests that exact URL
         * first.
         */
        private val messagesPattern: Pattern = Pattern.compile("purple://app/airship/messages/(.*)")
    }

    /**
     * Resolved lazily on first access instead of at construction; enable only reaches it after
     * initializeOnce has finished initialize.
     */
    private val airship: UAirship by lazy(UAirship::O)

    /**
     * Set only after initialize has returned, so if initialize throws, the flag stays false and
     * the next enable tries again; disable also uses it to skip work when the service was never
     * enabled.
     */
    private var initialized = false
    /**
     * Kept apart from initialized so the Firebase check runs at most once per instance, even
     * though initializeOnce calls it on every enable.
     */
    private var firebaseInitialized = false

    override val vendorId: String by lazy { application.getString(R.string.cmp_vendor_id_airship) }

    override val configKey: String = "airship"

    override val name: String = "Tracking (Airship)"

    override val versionInfo: String by lazy {
        val version = application.getString(R.string.tracking_airship_version)
        val scmVersion = application.getString(R.string.tracking_airship_scm_version)
        "$version ($scmVersion)"
    }

    /**
     * Registered at construction, so onPushMessage and onTokenReceived are called whether or not
     * enable has run.
     */
    init {
        trackingServiceContext.pushManager.registerPushListener(this)
    }

    /**
     * Only a Firebase RemoteMessage is passed on; any other originalMessage type falls through the
     * when and is ignored.
     */
    override fun onPushMessage(pushMessage: PushMessage) {
        when (val message = pushMessage.originalMessage) {
            is RemoteMessage -> {
                com.urbanairship.push.fcm.a.a(trackingServiceContext.application, message)
            }
        }
    }

    /**
     * The token string itself is not forwarded; only the application is passed.
     */
    override fun onTokenReceived(token: String) {
        com.urbanairship.push.fcm.a.b(trackingServiceContext.application)
    }

    /**
     * initializeOnce must come first, because every later step touches airship. The channel id
     * "notifications_airship" is the same id that initialize hands to the config builder.
     */
    override fun enable() {
        initializeOnce()

        val airshipHighFrequencyChannel =
            com.urbanairship.push.m.g_2(
                "notifications_airship",
                application.getString(R.string.notifications_airship_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            )

        airship.M(true)
        airship.A().let { pushManager ->
            pushManager.T(true)
            pushManager.V(true)
            pushManager.U(true)
            pushManager.z().e(airshipHighFrequencyChannel)
        }

        // The current user id is pushed again on every enable. The action URL handler is added
        // last, so URLs reach this service only after setup has finished.
        airship.namedUser.E(trackingServiceContext.userIdProvider.userId)
        trackingServiceContext.actionUrlManager.addActionUrlHandler(this)
    }

    /**
     * Returning early avoids touching the lazy airship, and so starting the SDK, when disable is
     * called before any enable.
     */
    override fun disable() {
        if (!initialized) {
            return
        }

        airship.M(false)

        trackingServiceContext.actionUrlManager.removeActionUrlHandler(this)
    }

    override fun getSupportedActionUrls(): List<Pattern> {
        return listOf(
            Pattern.compile("purple://app/airship/messages/all"),
            messagesPattern
        )
    }

    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val urlString = actionUrl.actionUri.toString()
        val matcher = messagesPattern.matcher(urlString)
        return when {
            "purple://app/airship/messages/all" == urlString -> {
                MessageCenter.shared().t()
                true
            }

            matcher.matches() -> {
                val messageId = matcher.group(1)
                MessageCenter.shared().u(messageId)
                true
            }

            else -> false
        }
    }

    /**
     * Only the messages-all URL yields a flow; every other target gets null. The current count is
     * sent before the listener is added, and j() is called after that. awaitClose removes the
     * listener once the collector cancels. sendBlocking blocks the calling thread while the
     * channel buffer is full.
     */
    override fun getBadgeCountForTargetUrl(targetUrl: String): Flow<Int>? {
        return when (targetUrl) {
            "purple://app/airship/messages/all" -> callbackFlow {
                val inbox = MessageCenter.shared().inbox
                val listener = { sendBlocking(inbox.o()) }
                // emit the current count before listening for changes
                sendBlocking(inbox.o())
                inbox.e(listener)
                inbox.j()
                awaitClose { inbox.w(listener) }
            }
            else -> null
        }
    }

    /**
     * The Airship attribute name comes from the "name" property; key is only logged. A missing or
     * blank name turns the call into a no-op.
     */
    override fun removeAttribute(key: String, attributeConfig: AttributeConfig) {
        a().c { "removeAttribute[key=$key, attributeConfig=$attributeConfig" }
        val attribute = attributeConfig.properties["name"] ?: ""

        if (attribute.isNotBlank()) {
            airship.namedUser.w().apply {
                d(attribute)
                a()
            }
        }
    }

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: String) {
        a().c { "setAttribute[key=$key, attributeConfig=$attributeConfig, value=$value]" }
        val attribute = attributeConfig.properties["name"] ?: ""

        if (attribute.isNotBlank()) {
            airship.namedUser.w().apply {
                e(attribute, value)
                a()
            }
        }
    }

    /**
     * Boolean values become tags rather than attributes. The tag is the "name" property and its
     * group is the "tag_group" parameter, and both must be non-blank. For example, name
     * "newsletter", group "prefs" and true call a("prefs", "newsletter"), false calls f with the
     * same arguments, and d() is then called on the editor.
     */
    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: Boolean) {
        a().c { "setAttribute[key=$key, attributeConfig=$attributeConfig, value=$value]" }
        val attribute = attributeConfig.properties["name"] ?: ""
        val tagGroup = attributeConfig.parameters["tag_group"] ?: ""
        if (attribute.isNotBlank() && tagGroup.isNotBlank()) {
            val tags = airship.namedUser.editTagGroups()
            if (value) {
                tags.a(tagGroup, attribute)
            } else {
                tags.f(tagGroup, attribute)
            }
            tags.d()
        }
    }

    /**
     * Written only when trackView sends a non-blank screen, and kept until the next one.
     * trackAction reads it; trackPurchase does not.
     */
    private var lastViewName: String? = null

    /**
     * The name is a template filled from the event's optional parameters, and a null result is
     * treated as blank. The plain return leaves trackView when the configured name is blank.
     * return@let only skips the inner block, which is also the end of the function.
     */
    override fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig) {
        a().c { "trackView[viewEvent=$viewEvent, viewConfig=$viewConfig]" }
        viewConfig.properties["name"]?.let {
            if (it.isBlank()) {
                return
            }

            (applyTemplate(it, viewEvent.optionalParameters) ?: "").let { screen ->
                if (screen.isBlank()) {
                    return@let
                }
                a().c { "trackView[viewEvent=$viewEvent, viewConfig=$viewConfig] -> tracking as '$screen'" }

                // The screen is reported twice: through G, and as a "View entered" custom event
                // carrying it under "view".
                airship.h().G(screen)

                // tracking view changes in an additional custom event as well
                val event = CustomEvent.Builder("View entered")
                    .i("view", screen)
                    .build()

                airship.h().r(event)

                lastViewName = screen
            }
        }
    }

    /**
     * The "action" property is templated into the event name, and a blank result sends nothing.
     * Each parameter value is templated the same way, and blank values are dropped. For example, a
     * template value whose parameter is absent is skipped rather than sent empty.
     */
    override fun trackAction(
        trackingEvent: ActionEvent,
        trackingConfig: TrackingConfig
    ) {
        a().c { "trackAction[trackingEvent=$trackingEvent, trackingConfig=$trackingConfig]" }

        val action = applyTemplate(trackingConfig.properties["action"], trackingEvent.optionalParameters) ?: ""

        if (action.isNotBlank()) {
            a().c {
                "trackAction[trackingEvent=$trackingEvent, trackingConfig=$trackingConfig] -> tracking as '$action'"
            }
            val eventBuilder = CustomEvent.newBuilder(action)

            trackingConfig.parameters.forEach {
                val value = applyTemplate(it.value, trackingEvent.optionalParameters)
                    ?: ""
                if (value.isNotBlank()) {
                    eventBuilder.i(it.key, value)
                }
            }

            // Added after the configured parameters, and only once some view has been tracked.
            lastViewName?.let { viewName ->
                eventBuilder.i("view", viewName)
            }

            airship.h().r(eventBuilder.build())
        }
    }

    /**
     * Built the same way as trackAction, but with no "view" property; the purchase value is passed
     * to l before the event is sent.
     */
    override fun trackPurchase(
        purchaseEvent: PurchaseEvent,
        purchaseConfig: TrackingConfig
    ) {
        a().c { "trackPurchase[purchaseEvent=$purchaseEvent, purchaseConfig=$purchaseConfig]" }

        val action = applyTemplate(purchaseConfig.properties["action"], purchaseEvent.optionalParameters) ?: ""

        if (action.isNotBlank()) {
            a().c {
                "trackPurchase[purchaseEvent=$purchaseEvent, purchaseConfig=$purchaseConfig] -> tracking as '$action'"
            }
            val eventBuilder = CustomEvent.newBuilder(action)

            purchaseConfig.parameters.forEach {
                val value = applyTemplate(it.value, purchaseEvent.optionalParameters)
                    ?: ""
                if (value.isNotBlank()) {
                    eventBuilder.i(it.key, value)
                }
            }

            eventBuilder.l(purchaseEvent.value)

            airship.h().r(eventBuilder.build())
        }
    }

    override fun getOpenSourceNotices(): Collection<i.a.a.e.a> {
        return emptyList()
    }

    /**
     * Key and secret are read from resources and each is given to the builder twice. h0 receives
     * whether the release mode is RELEASE, and the two log arguments are VERBOSE and WARN.
     */
    private suspend fun initialize() {
        val appKey = application.getString(R.string.tracking_airship_app_key)
        val appSecret = application.getString(R.string.tracking_airship_app_secret)

        val config = AirshipConfigOptions.Builder()
            .a0(appKey)
            .b0(appSecret)
            .n0(appKey)
            .o0(appSecret)
            .h0(trackingServiceContext.appConfig.releaseMode == ReleaseMode.RELEASE)
            .v0(arrayOf("*"))
            .s0(application.getString(R.string.tracking_airship_site))
            .k0("notifications_airship")
            .l0(R.drawable.ic_notification)
            .j0(ResourcesCompat.getColor(application.resources, R.color.notification_accent_color, application.theme))
            .Z(true)
            .P(true)
            .d0(Log.VERBOSE)
            .q0(Log.WARN)
            .build()

        // Suspends until UAirship.P calls back with the ready instance. If that callback never
        // comes, the caller's runBlocking in initializeOnce stays blocked.
        val readyAirship = suspendCoroutine<UAirship> { continuation ->
            UAirship.P(application, config) { airship ->
                continuation.resume(airship)
            }
        }

        // Deep links reported by the ready instance are routed into the app's action URL manager,
        // which may dispatch them back to handleActionUrl.
        readyAirship.N { deepLink ->
            trackingServiceContext.actionUrlManager.handleActionUrl(deepLink)
        }
    }

    /**
     * Double-checked locking on this instance. runBlocking holds the calling thread until
     * initialize completes, so concurrent enable calls wait on the lock instead of starting
     * Airship twice.
     */
    private fun initializeOnce() {
        initializeFirebase()

        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    runBlocking {
                        initialize()
                    }
                    initialized = true
                }
            }
        }
    }

    /**
     * Uses the same double-checked locking on this instance. The getApps check leaves any default
     * Firebase app that other code has already created in place.
     */
    private fun initializeFirebase() {
        if (!firebaseInitialized) {
            synchronized(this) {
                if (!firebaseInitialized) {
                    // set up a default Firebase app only if none exists yet
                    if (FirebaseApp.getApps(application).isEmpty()) {
                        FirebaseApp.initializeApp(application)
                    }
                    firebaseInitialized = true
                }
            }
        }
    }
}
