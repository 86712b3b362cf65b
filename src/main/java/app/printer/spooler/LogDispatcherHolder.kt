/*
 * Holds one shared coroutine dispatcher backed by two threads; @JvmField exposes it as a static
 * field.
 */
package app.printer.spooler

import kotlinx.coroutines.newFixedThreadPoolContext

object LogDispatcherHolder {
    @JvmField
    val LOG_DISPATCHER = newFixedThreadPoolContext(2, "LogDispatcher-worker")

}
