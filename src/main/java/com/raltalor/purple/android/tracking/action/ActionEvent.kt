/*
 * An action event: TrackingEvent's parameters only, under its own type.
 */
package com.raltalor.purple.android.tracking.action

import com.raltalor.purple.android.tracking.TrackingEvent

class ActionEvent(optionalParameters: Map<String, String> = emptyMap()) : TrackingEvent(optionalParameters)
