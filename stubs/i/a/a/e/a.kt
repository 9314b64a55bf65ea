// Stand-in for the licence-notice library (shrunk name i.a.a.e.a): one open-source notice.
package i.a.a.e

import i.a.a.d.l_2

data class a(val name: String, val url: String, val copyright: String, val license: l_2)
