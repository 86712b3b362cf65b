package com.fenletor.printstation

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import com.fenletor.printstation.service.PrintSpooler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part that Robolectric leaves to the caller: it creates the PrintSpooler service the
 * app starts, destroys it when the app stops it, and keeps the main looper running.
 */
class Host(private val app: Application) {
    var controller: ServiceController<PrintSpooler>? = null
    val service get() = controller?.get()
    var starts = 0

    /** Serves the starts and stops the app asked for since the last call. */
    fun serve() {
        val shadow = shadowOf(app)
        while (shadow.nextStoppedService != null) stop()
        while (true) {
            val intent = shadow.nextStartedService ?: break
            stop()
            controller = Robolectric.buildService(PrintSpooler::class.java, intent).create().startCommand(0, 1)
            starts++
            running(true)
        }
    }

    fun stop() {
        controller?.destroy()
        controller = null
        running(false)
    }

    private fun running(on: Boolean) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(if (on) listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, PrintSpooler::class.java)
        }) else emptyList())
    }

    /** Runs the main looper and serves the app until [done] holds or [ms] have passed. */
    fun runUntil(ms: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            serve()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
