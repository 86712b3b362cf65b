/*
 * Runs the app's REST client against local HTTP servers: a PrintJobServer fed from a temporary
 * jobs file, and a bare HttpServer that fails every request. Each test first stores the server's
 * loopback URL in the REST URL preference with pointAt, then calls ApiClient.service and checks
 * what the response bodies hold.
 */
package com.fenletor.printstation.api

import com.fenletor.printstation.R
import com.fenletor.printstation.model.printjob.UploadPrintRequestState
import com.fenletor.printstation.restserver.PrintJobServer
import com.ralvato.appextensions.App
import com.ralvato.appextensions.Preferences
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * The state text is spliced in raw before createdAt, so a non-empty value must carry its own
     * trailing comma, as "\"state\":2," does for k2.
     */
    private fun job(id: String, printer: String, state: String = "") = """{"_id":"$id","type":"kitchenSlip","printer":"$printer",$state
        "createdAt":"2026-12-17T10:00:00Z","numOfReprint":0,"content":{"shopCode":"S1","refNo":"R","no":"1","type":"dineIn",
        "createdAt":"2026-12-17T10:00:00Z","urgent":false,"items":[]}}"""

    private fun pointAt(port: Int) = Preferences.get().edit()
        .putString(App.context.getString(R.string.pref_restServerURL_key), "http://127.0.0.1:$port/").commit()

    /**
     * App.context has to be set before pointAt, which looks up the preference key through it.
     */
    @Before fun setUp() { App.context = RuntimeEnvironment.getApplication() }

    @Test fun fetchesUnfinishedJobsAndUpdatesTheirState() = runBlocking {
        val file = File.createTempFile("jobs", ".json").apply {
            writeText("""{"printJobs":[${job("k1", "Kitchen")},${job("k2", "Kitchen", "\"state\":2,")},${job("b1", "Bar")}]}""")
        }
        val server = PrintJobServer(file)
        try {
            pointAt(server.port)
            // Of the three jobs only k1 comes back: b1 belongs to the Bar printer and k2 already
            // has state 2.
            assertEquals(listOf("k1"), ApiClient.service.fetchPrintJobs("Kitchen").body()!!.requests.map { it.id })
            val updated = ApiClient.service.updateStatus("k1", UploadPrintRequestState(2, Date(), 0)).body()
            assertEquals("k1", updated!!.request.id)
            // Once k1 has been moved to state 2, the same query returns nothing, so the update
            // reached the server's data.
            assertEquals(0, ApiClient.service.fetchPrintJobs("Kitchen").body()!!.requests.size)
        } finally { server.stop() }
    }

    @Test fun serverErrorGivesNoBody() = runBlocking {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every path answers 500 with a length of -1, which sends no response body.
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        try {
            pointAt(server.address.port)
            assertNull(ApiClient.service.updateStatus("k1", UploadPrintRequestState(2, Date(), 0)).body())
        } finally { server.stop(0) }
    }
}
