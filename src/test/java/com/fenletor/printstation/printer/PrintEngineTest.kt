/*
 * Drives the EpsonPrinter and StarPrinter classes over TCP against local sockets and checks what
 * they send and report. The first test runs a listener that records each connection's bytes and
 * answers one status request, then prints a kitchen slip and a queue ticket on each printer. The
 * second points both printers at a port where nothing listens. A Recorder passed as listener
 * collects each job's last status and releases the test once every expected job has ended.
 */
package com.fenletor.printstation.printer

import android.content.Context
import com.epson.epos2.Epos2Exception
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.PreferencePrinter.Brand
import com.fenletor.printstation.resources.Resources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PrintEngineTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Records each job's last (status, retries); counts down when a job completes or is cancelled after `retries` retries. */
    private class Recorder(jobs: Int, val retries: Int = 0) : PrintStationPrinter.Listener {
        val done = CountDownLatch(jobs)
        val statuses = Collections.synchronizedMap(mutableMapOf<String, Pair<Int, Int>>())
        override fun onStateChanged(printer: String, state: Int, printJobs: Array<String>) = Unit
        override fun onPrintJobStatusChange(printer: String, printJobId: String, status: Int, numOfRetried: Int) {
            statuses[printJobId] = status to numOfRetried
            // The && binds first, so a failure counts only when it is reported with exactly
            // `retries` retries. With retries = 1, a failure at 0 retries is ignored and the one
            // at 1 counts down.
            if (status == 2 || status < 0 && numOfRetried == retries) done.countDown()
        }
    }

    private fun epson(target: String, l: PrintStationPrinter.Listener) = app.printer.EpsonPrinter(context,
        PreferencePrinter("kitchen", Brand.EPSON, context.getString(R.string.epsonPrinter_T88), target), l)

    private fun star(target: String, l: PrintStationPrinter.Listener) = app.printer.StarPrinter(context,
        PreferencePrinter("door", Brand.STAR, context.getString(R.string.starPrinter_TSP650II), target), l)

    @Test fun kitchenSlipAndQueueTicketReachEpsonAndStarPrinters() {
        val server = ServerSocket(0)
        val received = Collections.synchronizedList(mutableListOf<ByteArray>())
        Thread {
            while (true) {
                // accept throws once server.close() runs at the end of the test, which ends this
                // loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                Thread {
                    val data = ByteArrayOutputStream()
                    val buffer = ByteArray(65536)
                    socket.use {
                        while (true) {
                            // A read of -1 at end of stream, or of 0, ends the connection, and its
                            // bytes are recorded only after that.
                            val n = it.getInputStream().read(buffer).takeIf { n -> n > 0 } ?: break
                            data.write(buffer, 0, n)
                            // answer the paper status request: paper near end
                            if (data.toByteArray().takeLast(3) == listOf<Byte>(0x10, 4, 4)) it.getOutputStream().write(0x1E)
                        }
                    }
                    received.add(data.toByteArray())
                }.start()
            }
        }.start()
        val kitchenSlip = Resources.getTestPrint(context, Brand.EPSON, context.getString(R.string.epsonPrinter_T88)) as ByteArray
        val queueTicket = Resources.getTestPrint(context, Brand.STAR, context.getString(R.string.starPrinter_TSP650II)) as String
        // Four jobs: a slip and a ticket on each of the two printers.
        val recorder = Recorder(4)
        // Both printers connect to the same listener.
        val printers = listOf(epson("TCP:127.0.0.1:${server.localPort}", recorder), star("TCP:127.0.0.1:${server.localPort}", recorder))
        printers.forEach {
            it.createPrintJob("${it.preference.name}-slip", kitchenSlip, 0)
            it.createPrintJob("${it.preference.name}-ticket", queueTicket, 0)
        }
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS))
        assertEquals(setOf(2), recorder.statuses.values.map { it.first }.toSet())
        // Gives the printers time to take the paper reply into their state before stateCode is
        // read.
        Thread.sleep(300)
        printers.forEach { assertEquals(PrintStationPrinter.GeneralWarningCase.PaperNearEnd.code, it.stateCode) }
        server.close()
        val slip = kitchenSlip.toList()
        // The slip bytes must appear unchanged in two recorded streams, and the four-byte sequence
        // below must appear in two as well.
        assertEquals(2, received.count { Collections.indexOfSubList(it.toList(), slip) >= 0 })
        assertEquals(2, received.count { Collections.indexOfSubList(it.toList(), listOf<Byte>(0x1D, 0x76, 0x30, 0)) >= 0 })
    }

    @Test fun jobToSilentPortIsRetriedAndLeavesPrinterOffline() {
        // The socket is closed right after its port is taken, so nothing accepts connections
        // there.
        val port = ServerSocket(0).use { it.localPort }
        val recorder = Recorder(2, retries = 1)
        val printers = listOf(epson("TCP:127.0.0.1:$port", recorder), star("TCP:127.0.0.1:$port", recorder))
        // Each job goes out with 1 as its last argument, and the recorder waits for a failure
        // reported after one retry.
        printers.forEach { it.createPrintJob("${it.preference.name}-job", byteArrayOf(0x1B, 0x40), 1) }
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS))
        Thread.sleep(300)
        assertEquals(-1 to 1, recorder.statuses["kitchen-job"])
        assertEquals(-1 to 1, recorder.statuses["door-job"])
        // After the failures each printer keeps an error state code. The EpsonPrinter one is
        // derived from Epos2Exception.ERR_CONNECT, and the StarPrinter one is a fixed -3999.
        assertEquals(-(2000 + Epos2Exception.ERR_CONNECT), printers[0].stateCode)
        assertEquals(-3999, printers[1].stateCode)
    }
}
