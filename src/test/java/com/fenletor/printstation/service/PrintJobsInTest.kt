/*
 * Robolectric tests that feed print jobs to the station service through app-to-app broadcasts,
 * through MQTT topics on an in-process Moquette broker and through jobs fetched from the
 * PrintJobServer stub. They check which jobs produce printer output, which error replies come back
 * and which final states reach the server. Each test goes through start, which builds the REST
 * server from a job list, configures the two printers and waits for the service to initialize.
 * tearDown then stops the service, the REST server and any broker. Printer output is read back as
 * files in the per-test temporary folder.
 */
package com.fenletor.printstation.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.fenletor.printstation.COUNTER
import com.fenletor.printstation.Host
import com.fenletor.printstation.PrintStation
import com.fenletor.printstation.R
import com.fenletor.printstation.TERMINAL
import com.fenletor.printstation.configure
import com.fenletor.printstation.jobsServer
import com.fenletor.printstation.restserver.PrintJobServer
import com.ralvato.deviceextensions.Device
import io.moquette.broker.Server
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class PrintJobsInTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    /**
     * Set by start and null until it runs, which tearDown's safe call tolerates.
     */
    private var rest: PrintJobServer? = null
    /**
     * Port 0 lets the OS pick a free port; use closes the socket at once so the embedded broker
     * can bind the same number later.
     */
    private val brokerPort = ServerSocket(0).use { it.localPort }
    /**
     * Only the MQTT test starts a broker; in the other tests this stays null.
     */
    private var broker: Server? = null
    /**
     * Job template whose %s is filled with the job id by format, e.g. ticket.format("r1") gives a
     * queueTicket for printer Counter with _id r1.
     */
    private val ticket = """{"_id":"%s","type":"queueTicket","printer":"Counter","createdAt":"2026-12-17T10:00:00Z","numOfReprint":0,
        "content":{"id":"c","x":0,"y":0,"width":384,"height":120,"rotate":false,
        "layouts":[{"type":"plaintext","spacing":2,"textSize":24,"textStyle":"bold","value":"A12"}]}}"""
    // kitchen slips are laid out for Epson only: on the N5 terminal this one can't be rendered
    private val kitchen = """{"_id":"%s","type":"kitchenSlip","printer":"Terminal","createdAt":"2026-12-17T10:00:00Z","numOfReprint":0,
        "content":{"shopCode":"S1","refNo":"R-9","no":"12","type":"takeAway","createdAt":"2026-12-17T10:00:00Z","urgent":true,
        "items":[{"code":"A1","name":"Noodles","qty":2,"createdAt":"2026-12-17T10:00:00Z","remarks":[],"indent":0}]}}"""

    /**
     * The REST server is created first because configure is handed it; jobs is a comma-separated
     * list of job objects for jobsServer, empty by default. With mqtt the station is given the
     * local broker's address, otherwise null.
     */
    private fun start(jobs: String = "", mqtt: Boolean = false) {
        rest = jobsServer(tmp.root, jobs)
        configure(app, tmp.root, "[$COUNTER,$TERMINAL]", rest!!, if (mqtt) "127.0.0.1:$brokerPort" else null)
        // Restarting the spooler starts the service; the assertion fails the test if initialized
        // never turns true within runUntil, so every test begins with a running service.
        PrintStation.restartPrintSpooler()
        assertTrue(host.runUntil { host.service?.initialized?.get() == true })
    }

    @After fun tearDown() {
        host.stop()
        rest?.stop()
        broker?.stopServer()
    }

    /**
     * True only for a file that exists and is non-empty; sunmi.prn is the default name, n5.prn the
     * N5 terminal's output.
     */
    private fun printed(file: String = "sunmi.prn") = File(tmp.root, file).let { it.exists() && it.length() > 0 }

    @Test fun appToAppJobPrintsAndErrorsComeBack() {
        start()
        val replies = LinkedBlockingQueue<String>()
        // The receiver is registered before the job is broadcast so its reply cannot arrive
        // unheard; data defaults to a fixed base64 payload, which the json cases also send unless
        // given their own.
        fun send(id: String, printer: String, type: String,
                 data: String = "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAAAAAB0hgMtAAAAC0lEQVR4nGNgIAQAACIAAV64IdsAAAAASUVORK5CYII=") {
            // The reply action is the app2AppPrintJobPrefix string, a dot and the job id, so each
            // receiver hears only its own job.
            val action = "${app.getString(R.string.app2AppPrintJobPrefix)}.$id"
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Records "id errorMessage" when an error is given, else "id status"; -9 marks
                    // a reply with neither, which can match no expected entry.
                    replies.add("$id ${intent.getStringExtra("errorMessage") ?: intent.getIntExtra("status", -9)}")
                }
            }, IntentFilter(action))
            app.sendBroadcast(Intent("${app.packageName}.action.CREATE_PRINT_JOB").putExtra("id", id).putExtra("printer", printer)
                    .putExtra("type", type).putExtra("maximumRetry", 0)
                    .putExtra("data", data))
        }
        // Only a1 is expected to succeed, with status 2 and no errorMessage; each other job
        // expects the error text in the list below.
        send("a1", "Terminal", "base64Image")
        send("a2", "Nowhere", "base64Image")
        send("a3", "Counter", "pdf")
        // The default data is not JSON, so this json job is expected to be refused as "Invalid
        // JSON".
        send("a4", "Counter", "json")
        send("a5", "Terminal", "json", """{"printJob":${kitchen.format("a5")}}""")
        val expected = listOf("a1 2", "a2 Printer not found", "a3 Invalid type", "a4 Invalid JSON", "a5 Invalid JSON")
        // containsAll ignores order, so the replies may arrive in any order.
        assertTrue(host.runUntil { replies.containsAll(expected) })
        // a1 is the only Terminal job that succeeds, so the non-empty n5.prn comes from it.
        assertTrue(printed("n5.prn"))
        // The one start counted is the one made by start().
        assertEquals(1, host.starts) // binding the N5 printer service starts no spooler
    }

    /**
     * Checks over MQTT that the station announces itself, answers a connection query, prints a job
     * from a topic, uploads a final state for a job the server holds under another printer and
     * restarts on command.
     */
    @Test fun mqttJobsRestartAndConnectionQuery() {
        val observer = MqttClient("tcp://127.0.0.1:$brokerPort", "observer", MemoryPersistence())
        val connected = LinkedBlockingQueue<String>()
        // The broker must be up before observer.connect and before start, which points the station
        // at this port; persistence is off so no state carries between runs.
        broker = Server().apply {
            startServer(Properties().apply { put("host", "127.0.0.1"); put("port", "$brokerPort"); put("persistence_enabled", "false") })
        }
        observer.connect()
        // Subscribed before start so the station's first announcement after it connects is not
        // missed.
        observer.subscribe("printStation/connected/#") { _, m -> connected.add(String(m.payload)) }
        // m2 is held by the server under another printer, so it is not fetched; m1 is unknown there
        start(jobs = ticket.format("m2").replace("\"Counter\"", "\"Bar\""), mqtt = true)
        // The station is expected to publish "2" once connected; poll gives null after 10 s, which
        // fails the assertEquals.
        assertEquals("2", connected.poll(10, SECONDS))
        // An empty message on $CONNECTED/ plus this device's Android id acts as a connection
        // query, and the station is expected to publish "2" again.
        observer.publish("\$CONNECTED/${Device.androidId}", ByteArray(0), 1, false)
        assertEquals("2", connected.poll(10, SECONDS))
        // Nothing waits on this kitchen slip; the wait below is on the Counter ticket m1 producing
        // sunmi.prn.
        observer.publish("printStation/printers/Terminal/jobs/print", """{"printJob":${kitchen.format("m0")}}""".toByteArray(), 1, false)
        observer.publish("printStation/printers/Counter/jobs/print", """{"printJob":${ticket.format("m1")}}""".toByteArray(), 1, false)
        assertTrue(host.runUntil { printed() })
        // m1's state uploads keep being refused; they hold back none of m2's
        observer.publish("printStation/printers/Counter/jobs/print", """{"printJob":${ticket.format("m2")}}""".toByteArray(), 1, false)
        // m2 sits in the job file under Bar, so this list is where its final state shows.
        val unfinished = URL("http://127.0.0.1:${rest!!.port}/api/printers/Bar/printjobs")
        // PrintJobServer lists a job while it has no state or state 0 or 1, so m2 drops out only
        // once a final state, 2 or negative, has been patched onto it.
        assertTrue(host.runUntil { !unfinished.readText().contains("m2") })
        // Snapshot of the start count; the restart topic must raise it.
        val starts = host.starts
        observer.publish("printStation/restart", ByteArray(0), 1, false)
        assertTrue(host.runUntil { host.starts > starts })
        observer.disconnect()
    }

    /**
     * r1 (ticket, Counter) and r2 (kitchen slip, Terminal) are served as unfinished jobs from the
     * start; only r1's printing and its state upload are checked.
     */
    @Test fun restJobPrintsAndItsFinalStateReachesTheServer() {
        start(jobs = ticket.format("r1") + "," + kitchen.format("r2"))
        val unfinished = URL("http://127.0.0.1:${rest!!.port}/api/printers/Counter/printjobs")
        // readText makes a fresh GET on each poll, and both conditions must hold on the same poll.
        assertTrue(host.runUntil { printed() && !unfinished.readText().contains("r1") })
    }
}
