package com.raltalor.purple.android.tracking

import android.app.Application
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.config.AppConfig
import com.raltalor.purple.android.push.PushManager

/**
 * What the app hands to each tracking service.
 */
class TrackingServiceContext(
    val application: Application,
    val appConfig: AppConfig,
    val actionUrlManager: ActionUrlManager,
    val pushManager: PushManager,
    val userIdProvider: UserIdProvider
)
