package com.fenletor.printstation.scene.settings

/**
 * The restart service button's one call, kept apart because PrintStation is not in this branch's
 * build yet: when it comes in, the body becomes PrintStation.restartPrintSpooler().
 */
object RestartService {
    @JvmStatic fun restart() {}
}
