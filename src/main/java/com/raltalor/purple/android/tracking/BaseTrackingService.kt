package com.raltalor.purple.android.tracking

import android.app.Application
import android.content.res.Resources
import android.net.Uri
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent
import kotlinx.coroutines.flow.Flow
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * A tracking service of the app: switched on and off by the app, and handed the user's actions,
 * purchases, screens and attributes together with the service's config for each.
 *
 * @param trackingServiceContext The tracking context object.
 */
abstract class BaseTrackingService(val trackingServiceContext: TrackingServiceContext) {

    val application: Application
        get() = trackingServiceContext.application

    abstract val configKey: String

    abstract val name: String

    abstract val vendorId: String

    abstract val versionInfo: String

    abstract fun enable()

    abstract fun disable()

    abstract fun getOpenSourceNotices(): Collection<i.a.a.e.a>

    abstract fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig)

    abstract fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig)

    abstract fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig)

    abstract fun setAttribute(key: String, attributeConfig: AttributeConfig, value: String)

    abstract fun setAttribute(key: String, attributeConfig: AttributeConfig, value: Boolean)

    abstract fun removeAttribute(key: String, attributeConfig: AttributeConfig)

    /**
     * Does nothing unless a service overrides it.
     */
    open fun handleDeepLink(uri: Uri?) {}

    /**
     * The badge count that the service keeps for a target URL of the app, or null where it keeps
     * none.
     */
    open fun getBadgeCountForTargetUrl(targetUrl: String): Flow<Int>? = null

    /**
     * Replaces each "{name}" in the template with the parameter of that name, or with "" where
     * there is none; null for a null template.
     */
    fun applyTemplate(template: String?, parameters: Map<String, String>): String? =
        template?.let { placeholder.replace(it) { match -> parameters[match.groupValues[1]] ?: "" } }

    /**
     * Reads the notices of a raw XML resource, `<notices><notice>` with `name`, `url`,
     * `copyright` and `license`, resolving each license by its name.
     */
    fun loadNoticesFromResource(resources: Resources, rawId: Int): Collection<i.a.a.e.a> =
        resources.openRawResource(rawId).use { input ->
            val notices = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
                .getElementsByTagName("notice")
            (0 until notices.length).map { index ->
                val notice = notices.item(index) as Element
                // A missing tag gives "" instead of failing, and text is trimmed, so a partial
                // notice still loads.
                val text = { tag: String -> notice.getElementsByTagName(tag).item(0)?.textContent?.trim() ?: "" }
                i.a.a.e.a(text("name"), text("url"), text("copyright"), i.a.a.a.resolve(text("license")))
            }
        }

    private companion object {
        /**
         * Group 1 is the text between the braces, and braces don't nest; "{}" looks up an empty
         * name. Example: "Open: Issue #{id}!" with id=5 gives "Open: Issue #5!", and "{author}"
         * with no author gives "".
         */
        val placeholder = Regex("\\{([^}]*)\\}")
    }
}
