// Stand-in for the logging library that the services reach under its shrunk name l.c: a companion
// object extends it and logs through a(), to android.util.Log, tagged with its outer class's name.
package l

import android.util.Log

open class c {

    private val logger by lazy { Logger(javaClass.enclosingClass?.simpleName ?: javaClass.simpleName) }

    fun a(): Logger = logger

    class Logger(private val tag: String) {

        /** Warning. */
        fun a(message: () -> Any?) {
            Log.w(tag, message().toString())
        }

        /** Info. */
        fun b(message: () -> Any?) {
            Log.i(tag, message().toString())
        }

        /** Debug. */
        fun c(message: () -> Any?) {
            Log.d(tag, message().toString())
        }
    }
}
