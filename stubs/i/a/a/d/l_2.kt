// Stand-in for the licence-notice library (shrunk name i.a.a.d.l_2): a licence of the notices.
package i.a.a.d

import android.content.Context
import java.io.Serializable

abstract class l_2 : Serializable {

    abstract fun getName(): String

    /** The licence's summary text. */
    abstract fun c(context: Context): String

    /** Reads a raw resource as text. */
    protected fun a(context: Context, rawResId: Int): String =
        context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
}
