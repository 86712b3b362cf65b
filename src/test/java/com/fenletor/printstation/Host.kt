package com.fenletor.printstation

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.fenletor.printstation.restserver.PrintJobServer
import com.fenletor.printstation.service.PrintSpooler
import com.jaltetix.n5.server.PrinterService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part that Robolectric leaves to the caller: it gives the device its Android ID, binds
 * the N5 terminal's printer service for the app, creates the PrintSpooler service the app starts,
 * destroys it when the app stops it, and keeps the main looper running.
 */
class Host(private val app: Application) {
    var controller: ServiceController<PrintSpooler>? = null
    val service get() = controller?.get()
    var starts = 0

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "956fdc4fcae8eac8")
        val printerService = Robolectric.buildService(PrinterService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PrinterService::class.java), printerService.onBind(Intent()))
    }

    /** Serves the starts and stops the app asked for since the last call. */
    fun serve() {
        val shadow = shadowOf(app)
        while (shadow.nextStoppedService != null) controller?.destroy().also { controller = null; running(false) }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (intent.component?.className != PrintSpooler::class.java.name) continue
            controller?.destroy()
            controller = Robolectric.buildService(PrintSpooler::class.java, intent).create().startCommand(0, 1)
            starts++
            running(true)
        }
    }

    /** Destroys the service once it has initialized (it registers its receiver there). */
    fun stop() {
        runUntil { service?.initialized?.get() != false }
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

/** The REST server stand-in on a free port, holding [jobs]. */
fun jobsServer(folder: File, jobs: String = "") =
        PrintJobServer(File(folder, "jobs.json").apply { writeText("""{"printJobs":[$jobs]}""") })

/** The app's settings for a run: its printers, device output in [folder], the REST server, MQTT off unless [broker]. */
fun configure(app: Application, folder: File, printers: String, rest: PrintJobServer, broker: String? = null) {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_printers_key), printers)
            .putString(app.getString(R.string.pref_deviceOutputFolder_key), folder.path)
            .putString(app.getString(R.string.pref_restServerURL_key), "http://127.0.0.1:${rest.port}/")
            .putBoolean(app.getString(R.string.pref_enableMQTTService_key), broker != null)
            .putString(app.getString(R.string.pref_mqttBrokerIP_key), broker ?: "")
            .commit()
}

const val COUNTER = """{"name":"Counter","brand":"Sunmi","model":"T2","target":"-"}"""
const val TERMINAL = """{"name":"Terminal","brand":"Nexgo","model":"N5","target":"-"}"""
