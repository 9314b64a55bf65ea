/*
 * A screen-view event: TrackingEvent's parameters only, under its own type.
 */
package com.raltalor.purple.android.tracking.view

import com.raltalor.purple.android.tracking.TrackingEvent

class ViewEvent(optionalParameters: Map<String, String> = emptyMap()) : TrackingEvent(optionalParameters)
