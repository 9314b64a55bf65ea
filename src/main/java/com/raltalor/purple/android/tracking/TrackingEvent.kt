package com.raltalor.purple.android.tracking

/**
 * Something the user did; its parameters fill the templates of the services' configs.
 */
open class TrackingEvent(val optionalParameters: Map<String, String> = emptyMap()) {

    /**
     * Prints the runtime class, e.g. ActionEvent(optionalParameters={id=5}).
     */
    override fun toString(): String = "${javaClass.simpleName}(optionalParameters=$optionalParameters)"
}
