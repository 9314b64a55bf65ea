/*
 * Connects the shared tracking layer to the Adjust SDK. The first enable starts the SDK with an
 * environment and log level chosen by release mode, and every enable then switches the SDK on;
 * disable switches it off. Starting also registers AdjustLifecycleCallbacks and forwards a resume
 * if the process is already in the foreground. Actions and purchases become Adjust events only
 * when the token template yields a non-empty token, and attributes and views are ignored.
 */
package com.raltalor.purple.android.app.tracking.adjust

import android.app.ActivityManager
import android.net.Uri
import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnDeeplinkResponseListener
import com.raltalor.purple.android.config.ReleaseMode
import com.raltalor.purple.android.tracking.AttributeConfig
import com.raltalor.purple.android.tracking.BaseTrackingService
import com.raltalor.purple.android.tracking.TrackingConfig
import com.raltalor.purple.android.tracking.TrackingEvent
import com.raltalor.purple.android.tracking.TrackingServiceContext
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent

/**
 * Tracks events using Adjust.
 *
 * @param trackingServiceContext The tracking context object.
 */
open class AdjustTrackingService(trackingServiceContext: TrackingServiceContext) : BaseTrackingService(trackingServiceContext), OnDeeplinkResponseListener {

    override val configKey: String = "adjust"

    override val name: String = "Tracking (Adjust)"

    /**
     * Set once the first enable has run setup and never cleared, so later enable calls skip setup,
     * and disable has an effect only after that first enable.
     */
    private var enabled = false

    private val lifecycleCallbacks = AdjustLifecycleCallbacks()

    private val notices by lazy { loadNoticesFromResource(trackingServiceContext.application.resources, R.raw.adjust_notices) }

    override val vendorId: String by lazy { trackingServiceContext.application.getString(R.string.cmp_vendor_id_adjust) }

    /**
     * For example, version "4.1" and scm version "abc" give "4.1 (abc)".
     */
    override val versionInfo: String by lazy {
        application.getString(R.string.tracking_adjust_version) +
            " (" + application.getString(R.string.tracking_adjust_scm_version) + ")"
    }

    override fun disable() {
        if (enabled) {
            Adjust.setEnabled(false)
        }
    }

    override fun enable() {
        if (!enabled) {
            val appToken = application.getString(R.string.tracking_adjust_app_token)
            if (!TextUtils.isEmpty(appToken)) {
                // RELEASE selects the production environment with WARN logging; any other release
                // mode uses the sandbox with DEBUG logging.
                val isRelease = trackingServiceContext.appConfig.releaseMode == ReleaseMode.RELEASE
                val environment = if (isRelease) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX
                val config = AdjustConfig(application, appToken, environment)
                config.setLogLevel(if (isRelease) LogLevel.WARN else LogLevel.DEBUG)
                config.setOnDeeplinkResponseListener(this)
                startAdjust(config)
            } else {
                a().a { "Invalid app token for Adjust" }
            }
            // Set even when the token is empty, so a missing token is not checked again on later
            // calls.
            enabled = true
        }
        // Runs on every call, which turns the SDK back on after a disable.
        Adjust.setEnabled(true)
    }

    override fun getOpenSourceNotices(): Collection<i.a.a.e.a> {
        return notices
    }

    override fun handleDeepLink(uri: Uri?) {
        Adjust.appWillOpenUrl(uri, application)
    }

    /**
     * Returning true lets Adjust open the link itself, so a link the action URL manager has
     * already handled yields false.
     */
    override fun launchReceivedDeeplink(deeplink: Uri): Boolean {
        return !trackingServiceContext.actionUrlManager.handleActionUrl(deeplink.toString())
    }

    override fun removeAttribute(key: String, attributeConfig: AttributeConfig) {}

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: String) {}

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: Boolean) {}

    override fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig) {
        val token = buildToken(trackingConfig, trackingEvent)
        if (!TextUtils.isEmpty(token)) {
            trackAdjustEvent(AdjustEvent(token))
        }
    }

    override fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig) {
        val token = buildToken(purchaseConfig, purchaseEvent)
        if (!TextUtils.isEmpty(token)) {
            val revenue = purchaseEvent.value
            val currency = purchaseEvent.currencyCode
            // A purchase that lacks a value or a currency is dropped instead of being sent without
            // revenue.
            if (revenue != null && !TextUtils.isEmpty(currency)) {
                val event = AdjustEvent(token)
                event.setRevenue(revenue, currency)
                trackAdjustEvent(event)
            }
        }
    }

    override fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig) {}

    /**
     * Fills the token_android template from the event's optional parameters; a null or empty
     * result means no Adjust event is configured for this event.
     */
    private fun buildToken(trackingConfig: TrackingConfig, trackingEvent: TrackingEvent): String? {
        val tokenTemplate = trackingConfig.properties["token_android"]
        return applyTemplate(tokenTemplate, trackingEvent.optionalParameters)
    }

    /**
     * Registering the lifecycle callbacks here keeps pause/resume reporting tied to a started SDK.
     * An activity already in the foreground reported its resume before that, so it is forwarded here.
     */
    fun startAdjust(config: AdjustConfig) {
        Adjust.onCreate(config)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // getMyMemoryState fills the new info object in place with this process's state.
        val process = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Adjust.onResume()
        }
    }

    fun trackAdjustEvent(adjustEvent: AdjustEvent) {
        Adjust.trackEvent(adjustEvent)
    }

    companion object : l.c()
}
