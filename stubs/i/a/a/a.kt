// Stand-in for the licence-notice library (shrunk name i.a.a.a): the licences known by name.
// Like the library, it knows the MIT License itself.
package i.a.a

import android.content.Context
import i.a.a.d.l_2
import java.util.concurrent.ConcurrentHashMap

object a {

    private val licenses = ConcurrentHashMap<String, l_2>()

    init {
        c(MitLicense())
    }

    /** Registers a licence under its name. */
    fun c(license: l_2) {
        licenses[license.getName()] = license
    }

    fun resolve(name: String): l_2 = licenses[name] ?: throw IllegalStateException("Unknown license: $name")

    private class MitLicense : l_2() {

        override fun getName() = "MIT License"

        override fun c(context: Context) = """
            |Permission is hereby granted, free of charge, to any person obtaining a copy of this software and
            |associated documentation files (the "Software"), to deal in the Software without restriction,
            |including without limitation the rights to use, copy, modify, merge, publish, distribute,
            |sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is
            |furnished to do so, subject to the following conditions:
            |
            |The above copyright notice and this permission notice shall be included in all copies or
            |substantial portions of the Software.
            |
            |THE SOFTWARE IS PROVIDED "AS IS", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT
            |NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND
            |NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES
            |OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN
            |CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.
            """.trimMargin()
    }
}
