// Stand-in for the Airship SDK: the take-off options, each kept under the name of its setter.
package com.urbanairship

class AirshipConfigOptions private constructor(val values: Map<String, Any>) {

    override fun toString() = "AirshipConfigOptions$values"

    class Builder {

        private val values = LinkedHashMap<String, Any>()

        private fun set(setter: String, value: Any) = apply { values[setter] = value }

        fun a0(value: String) = set("a0", value)
        fun b0(value: String) = set("b0", value)
        fun n0(value: String) = set("n0", value)
        fun o0(value: String) = set("o0", value)
        fun h0(value: Boolean) = set("h0", value)
        fun v0(value: Array<String>) = set("v0", value.toList())
        fun s0(value: String) = set("s0", value)
        fun k0(value: String) = set("k0", value)
        fun l0(value: Int) = set("l0", value)
        fun j0(value: Int) = set("j0", value)
        fun Z(value: Boolean) = set("Z", value)
        fun P(value: Boolean) = set("P", value)
        fun d0(value: Int) = set("d0", value)
        fun q0(value: Int) = set("q0", value)

        fun build() = AirshipConfigOptions(values.toMap())
    }
}
