package com.raltalor.purple.android.config

/**
 * The app's configuration as the tracking services read it.
 */
class AppConfig(val releaseMode: ReleaseMode)
