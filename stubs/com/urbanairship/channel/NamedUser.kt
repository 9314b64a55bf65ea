// Stand-in for the Airship SDK: the named user with its attributes and tag groups.
package com.urbanairship.channel

import android.util.Log
import com.urbanairship.UAirship

class NamedUser internal constructor() {

    var id: String? = null
        private set

    val attributes = LinkedHashMap<String, String>()

    val tagGroups = LinkedHashMap<String, MutableSet<String>>()

    /** Binds the named user. */
    fun E(id: String?) {
        this.id = id
        Log.i(UAirship.TAG, "Named user $id")
    }

    /** An attribute editor. */
    fun w() = AttributeEditor()

    fun editTagGroups() = TagGroupsEditor()

    inner class AttributeEditor {

        private val edits = ArrayList<Pair<String, String?>>()

        /** Sets an attribute. */
        fun e(name: String, value: String) {
            edits.add(name to value)
        }

        /** Removes an attribute. */
        fun d(name: String) {
            edits.add(name to null)
        }

        /** Applies the edits. */
        fun a() {
            edits.forEach { (name, value) -> if (value == null) attributes.remove(name) else attributes[name] = value }
            Log.i(UAirship.TAG, "Named user $id attributes $attributes")
        }
    }

    inner class TagGroupsEditor {

        private val edits = ArrayList<Triple<String, String, Boolean>>()

        /** Adds a tag. */
        fun a(group: String, tag: String) {
            edits.add(Triple(group, tag, true))
        }

        /** Removes a tag. */
        fun f(group: String, tag: String) {
            edits.add(Triple(group, tag, false))
        }

        /** Applies the edits. */
        fun d() {
            edits.forEach { (group, tag, add) ->
                val tags = tagGroups.getOrPut(group) { LinkedHashSet() }
                if (add) tags.add(tag) else tags.remove(tag)
            }
            Log.i(UAirship.TAG, "Named user $id tags $tagGroups")
        }
    }
}
