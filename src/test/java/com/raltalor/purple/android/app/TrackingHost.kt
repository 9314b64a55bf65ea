package com.raltalor.purple.android.app

import android.Manifest
import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.AdjustTestOptions
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.app.tracking.adjust.AdjustTrackingService
import com.raltalor.purple.android.app.tracking.airship.AirshipTrackingService
import com.raltalor.purple.android.app.tracking.facebook.FacebookTrackingService
import com.raltalor.purple.android.config.AppConfig
import com.raltalor.purple.android.config.ReleaseMode
import com.raltalor.purple.android.push.PushManager
import com.raltalor.purple.android.tracking.TrackingServiceContext
import com.raltalor.purple.android.tracking.UserIdProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The host app's part, under Robolectric: it builds the tracking context from the running
 * application and creates the three services, as the app that loads them does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TrackingHost {

    val application: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so handlers and listeners never carry over between
     * tests.
     */
    val actionUrlManager = ActionUrlManager()
    val pushManager = PushManager()
    /**
     * Set in setUpHost, before any test body runs.
     */
    lateinit var context: TrackingServiceContext
    lateinit var airship: AirshipTrackingService
    lateinit var adjust: AdjustTrackingService
    lateinit var facebook: FacebookTrackingService

    @Before
    fun setUpHost() {
        // Robolectric grants the manifest's permissions, which Adjust checks, only when asked.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Adjust's servers can't be reached: its requests go to this machine, where nothing answers.
        AdjustFactory.setBaseUrl("https://127.0.0.1:9")
        // The GDPR and subscription endpoints are redirected too, so no Adjust request leaves the
        // machine.
        AdjustFactory.setGdprUrl("https://127.0.0.1:9")
        AdjustFactory.setSubscriptionUrl("https://127.0.0.1:9")
        // A DEBUG context by default; tests that need RELEASE build one through createContext.
        context = createContext(ReleaseMode.DEBUG)
        // Services are only constructed here; each test enables the ones it needs.
        airship = AirshipTrackingService(context)
        adjust = AdjustTrackingService(context)
        facebook = FacebookTrackingService(context)
    }

    /**
     * Just the message texts of one tag, in logging order.
     */
    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Waits for what the SDKs do on their own threads. */
    fun await(condition: () -> Boolean) {
        // Polls every 20 ms for up to ten seconds; running out of time fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** A private field of the Adjust SDK's own state, such as `activityHandler`. */
    fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * app lets a test swap in its own Application, while the URL manager, push manager and user-1
     * stay shared.
     */
    fun createContext(releaseMode: ReleaseMode, app: Application = application) =
        TrackingServiceContext(app, AppConfig(releaseMode), actionUrlManager, pushManager, UserIdProvider("user-1"))

    /** Adjust keeps one SDK instance per process: each run starts from a new one. */
    @After
    fun tearDownAdjust() {
        Adjust.setTestOptions(AdjustTestOptions().apply { teardown = true; context = application })
    }
}
