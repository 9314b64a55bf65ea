// Stand-in for the Airship SDK: a custom event with its value and properties.
package com.urbanairship.analytics

data class CustomEvent(val name: String, val value: Double?, val properties: Map<String, String>) {

    class Builder(private val name: String) {

        private var value: Double? = null

        private val properties = LinkedHashMap<String, String>()

        /** Adds a property. */
        fun i(key: String, value: String) = apply { properties[key] = value }

        /** Sets the event's value. */
        fun l(value: Double?) = apply { this.value = value }

        fun build() = CustomEvent(name, value, properties.toMap())
    }

    companion object {
        fun newBuilder(name: String) = Builder(name)
    }
}
