package com.raltalor.purple.android.tracking

/**
 * A service's setup for one event: its properties (such as the event's name) and the parameters
 * that it sends, both of which may be templates filled from the event.
 */
data class TrackingConfig(
    val properties: Map<String, String> = emptyMap(),
    val parameters: Map<String, String> = emptyMap()
)
