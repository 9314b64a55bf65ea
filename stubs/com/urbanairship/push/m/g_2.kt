// Stand-in for the Airship SDK (shrunk name com.urbanairship.push.m.g_2): a notification
// channel's description.
package com.urbanairship.push.m

data class g_2(val id: String, val name: CharSequence, val importance: Int)
