/*
 * Connects the shared tracking layer to the Facebook SDK's AppEventsLogger. The first enable runs
 * one-time setup, optional debug logging and a deferred app link fetch whose target goes to the
 * action URL manager. Every enable then passes true to FacebookSdk.I and K, and disable passes
 * false. Actions become named events, with a numeric value when one parses, and purchases become
 * logged purchases; names, keys and values are filtered or truncated first.
 */
package com.raltalor.purple.android.app.tracking.facebook

import android.os.Bundle
import android.text.TextUtils
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import com.raltalor.purple.android.tracking.AttributeConfig
import com.raltalor.purple.android.tracking.BaseTrackingService
import com.raltalor.purple.android.tracking.TrackingConfig
import com.raltalor.purple.android.tracking.TrackingEvent
import com.raltalor.purple.android.tracking.TrackingServiceContext
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent
import java.math.BigDecimal
import java.util.Currency
import java.util.regex.Pattern

/**
 * Tracks events using Facebook.
 *
 * @param trackingServiceContext The tracking context object.
 */
class FacebookTrackingService(trackingServiceContext: TrackingServiceContext) : BaseTrackingService(trackingServiceContext) {

    override val configKey: String = "facebook"

    override val name: String = "Tracking (Facebook)"

    private var enabled = false

    private val appEventsLogger by lazy { AppEventsLogger.newLogger(application) }

    private val notices by lazy { loadNoticesFromResource(application.resources, R.raw.facebook_notices) }

    override val vendorId: String by lazy { application.getString(R.string.cmp_vendor_id_facebook) }

    override val versionInfo: String by lazy {
        application.getString(R.string.tracking_facebook_version) +
            " (" + application.getString(R.string.tracking_facebook_scm_version) + ")"
    }

    companion object : l.c() {

        /**
         * Matches each character that is not a letter, digit, space, underscore or hyphen; for
         * example "Buy Now! (x)" becomes "Buy Now x" after replaceAll.
         */
        private val allowedEventNamePattern = Pattern.compile("[^A-Za-z0-9 _\\-]")

        /**
         * Runs once, when the class is first used, and passes a single FacebookLicense to
         * i.a.a.a.c.
         */
        init {
            i.a.a.a.c(FacebookLicense())
        }
    }

    /**
     * Does not clear enabled, so a later enable skips setup and repeats only its final two calls.
     */
    override fun disable() {
        FacebookSdk.I(false)
        FacebookSdk.K(false)
    }

    override fun enable() {
        if (!enabled) {
            FacebookSdk.J(true)
            if (application.resources.getBoolean(R.bool.facebook_debug)) {
                FacebookSdk.L(true)
                FacebookSdk.c(LoggingBehavior.DEVELOPER_ERRORS)
                FacebookSdk.c(LoggingBehavior.APP_EVENTS)
                FacebookSdk.c(LoggingBehavior.REQUESTS)
            }

            // Completes asynchronously. A null result, meaning there is no deferred link, does
            // nothing, and the handling result only picks which message is emitted.
            AppLinkData.fetchDeferredAppLinkData(application, object : AppLinkData.CompletionHandler {
                override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {
                    if (appLinkData != null) {
                        val targetUri = appLinkData.g()
                        if (trackingServiceContext.actionUrlManager.handleActionUrl(targetUri.toString())) {
                            a().b { "Handled deferred deep link: $targetUri" }
                        } else {
                            a().a { "Did not handle deferred deep link: $targetUri" }
                        }
                    }
                }
            })

            enabled = true
        }
        FacebookSdk.I(true)
        FacebookSdk.K(true)
    }

    override fun getOpenSourceNotices(): Collection<i.a.a.e.a> {
        return notices
    }

    override fun removeAttribute(key: String, attributeConfig: AttributeConfig) {}

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: String) {}

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: Boolean) {}

    override fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig) {
        val nameTemplate = trackingConfig.properties["action"]
        val eventName = applyTemplate(nameTemplate, trackingEvent.optionalParameters)

        if (!TextUtils.isEmpty(eventName)) {
            val allowedCharsEventName = allowedEventNamePattern.matcher(eventName ?: "").replaceAll("")
            // Filtering happens before truncation, so the 40-character limit counts only allowed
            // characters; trim then removes edge spaces left by either step.
            val filteredEventName = truncate(allowedCharsEventName, 40).trim()
            val bundle = buildBundle(trackingConfig, trackingEvent)
            // The value parameter also goes through buildBundle, so it appears both as the event
            // value and in the bundle.
            val valueTemplate = trackingConfig.parameters["value"]
            val value = applyTemplate(valueTemplate, trackingEvent.optionalParameters) ?: ""
            // For example, "4.99" logs with value 4.99, while "" or "abc" gives null and logs the
            // event without a value.
            val valueAsDouble = value.toDoubleOrNull()
            if (valueAsDouble != null) {
                appEventsLogger.logEvent(filteredEventName, valueAsDouble, bundle)
            } else {
                appEventsLogger.logEvent(filteredEventName, bundle)
            }
        }
    }

    override fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig) {
        val value = purchaseEvent.value
        val currency = purchaseEvent.currencyCode
        val bundle = buildBundle(purchaseConfig, purchaseEvent)
        // Requires a non-null value and a valid ISO 4217 currency code; otherwise this throws
        // instead of skipping the purchase.
        appEventsLogger.logPurchase(BigDecimal.valueOf(value!!), Currency.getInstance(currency), bundle)
    }

    override fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig) {}

    /**
     * Adds every parameter: keys are cut to 40 characters and trimmed, values are cut to 100 and
     * not trimmed, and a null template result becomes empty. Keys that collide after this keep the
     * value put last.
     */
    private fun buildBundle(trackingConfig: TrackingConfig, event: TrackingEvent): Bundle {
        val bundle = Bundle(trackingConfig.parameters.size)
        trackingConfig.parameters.forEach { (key, valueTemplate) ->
            val value = applyTemplate(valueTemplate, event.optionalParameters) ?: ""
            val filteredValue = truncate(value, 100)
            val filteredKey = truncate(key, 40).trim()
            bundle.putString(filteredKey, filteredValue)
        }
        return bundle
    }

    private fun truncate(s: String?, truncatedLength: Int): String {
        // Null or empty gives ""; otherwise the first min(length, n) characters are kept, so
        // "abcdef" with 4 gives "abcd" and "ab" stays "ab".
        return if (TextUtils.isEmpty(s)) "" else s!!.substring(0, s.length.coerceAtMost(truncatedLength))
    }
}
