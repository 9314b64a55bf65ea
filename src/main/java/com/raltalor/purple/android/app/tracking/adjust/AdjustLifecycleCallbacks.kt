/*
 * Forwards activity pause and resume to the Adjust SDK's onPause and onResume, and leaves every
 * other lifecycle callback empty. None of this runs until an instance is registered with the
 * application, which AdjustTrackingService.startAdjust does right after Adjust.onCreate.
 */
package com.raltalor.purple.android.app.tracking.adjust

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

/**
 * Lifecycle callbacks implementation for handling pause/resume tracking.
 */
class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // left blank
    }

    override fun onActivityDestroyed(activity: Activity) {
        // left blank
    }

    /**
     * Runs for every activity, so moving between activities sends a pause and then a resume.
     */
    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // left blank
    }

    override fun onActivityStarted(activity: Activity) {
        // left blank
    }

    override fun onActivityStopped(activity: Activity) {
        // left blank
    }
}
