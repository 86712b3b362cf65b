/*
 * Runs the Sunmi, Nexgo N5 and EC Line printer classes under Robolectric, with their output sent
 * to a temporary folder. Each test waits for the listener to report the job Completed and then
 * checks the bytes written. Each test creates its own printer and job; the shared latch and state
 * list are per test instance.
 */
package app.printer

import android.app.Application
import androidx.preference.PreferenceManager
import com.fenletor.printstation.Host
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.PreferencePrinter.Brand
import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import com.fenletor.printstation.resources.Resources
import com.ralvato.appextensions.App
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class DevicePrintersTest {
    /**
     * The folder the device output preference points at in setUp; printed reads the output files
     * from it.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The listener may add to this list from a printer's thread while the test thread reads it.
     */
    private val states = CopyOnWriteArrayList<Int>()
    /**
     * Counted down on the first Completed status; printed waits on it.
     */
    private val completed = CountDownLatch(1)
    /**
     * Stays at -1 until a job completes, so a missing completion cannot pass as zero retries.
     */
    private var retried = -1
    private val listener = object : PrintStationPrinter.Listener {
        override fun onStateChanged(printer: String, state: Int, printJobs: Array<String>) { states += state }
        override fun onPrintJobStatusChange(printer: String, printJobId: String, status: Int, numOfRetried: Int) {
            if (status == PrintJob.Status.Completed.code) { retried = numOfRetried; completed.countDown() }
        }
    }
    // a 16 x 2 PNG: its raster header says 2 bytes a row, 2 rows
    private val png = "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAAAAAB0hgMtAAAAC0lEQVR4nGNgIAQAACIAAV64IdsAAAAASUVORK5CYII="
    /**
     * Of this header, n5PrintsTheTestPrintLineByLine compares only the first three bytes, while
     * ecLinePrintsAnImage looks for all of it in the output.
     */
    private val rasterHead = byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 2, 0, 2, 0)

    @Before fun setUp() {
        // Preferences and the printers read App.context, so it must be set before any of them run.
        App.context = app
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_deviceOutputFolder_key), tmp.root.path).commit()
    }

    /**
     * Restores the Sunmi state that the out-of-paper test changes.
     */
    @After fun tearDown() { SunmiPrinterService.printerState = 1 }

    private fun printed(name: String): ByteArray {
        // Fails the test if no job completes within 10 seconds. The file is read only afterwards.
        assertTrue(completed.await(10, TimeUnit.SECONDS))
        return File(tmp.root, name).readBytes()
    }

    /**
     * Slides part over every start index; when part is longer than the array, the range is empty
     * and the result is false.
     */
    private fun ByteArray.holds(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

    @Test fun sunmiOutOfPaperIsAnErrorAndTheJobIsRetried() {
        // A settable state on SunmiPrinterService; 1 is the value tearDown restores.
        SunmiPrinterService.printerState = 4
        val printer = SunmiPrinter(app, PreferencePrinter("Till", Brand.SUNMI, "V2", "-"), listener)
        printer.createPrintJob("s1", "receipt".toByteArray(), 3)
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 seconds until the listener has reported state -4004.
        while (-4004 !in states && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(-4004 in states)
        // With the state restored, the job can complete on its retry.
        SunmiPrinterService.printerState = 1
        assertTrue(printed("sunmi.prn").holds("receipt".toByteArray()))
        // One retry: the failed attempt, then the one after the state was restored.
        assertEquals(1, retried)
        // Code 0 shows the printer left the error state once the job went through.
        assertEquals(0, printer.stateCode)
    }

    /**
     * NATIVE graphics makes Robolectric draw real pixels, so the rendered test print has ink to
     * count.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun n5PrintsTheTestPrintLineByLine() {
        Host(app) // binds the N5 printer service for the app
        // From here on, bindService calls connect at once without waiting on a looper.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        NexgoN5Printer(app, PreferencePrinter("N5", Brand.NEXGO, "N5", "-"), listener)
            .createPrintJob("n1", Resources.getTestPrint(app, Brand.NEXGO, "N5"), 0)
        val raster = printed("n5.prn")
        assertArrayEquals(rasterHead.copyOf(3), raster.copyOf(3))
        // The row width in bytes is read little-endian from bytes 4 and 5; for example, 2 and 1
        // give 2 + 256 = 258.
        val row = (raster[4].toInt() and 0xFF) + (raster[5].toInt() and 0xFF) * 256
        // Everything after the 8-byte header is split into rows of that width, and a row counts as
        // inked when any of its bytes is non-zero.
        val inked = (0 until (raster.size - 8) / row).map { y -> (0 until row).any { raster[8 + y * row + it] != 0.toByte() } }
        // the title, "Ticket No." over its number, "3 people waiting" and the last line: four bands of ink
        assertEquals(4, inked.indices.count { inked[it] && (it == 0 || !inked[it - 1]) })
    }

    @Test fun ecLinePrintsAnImage() {
        ECLinePrinter(app, PreferencePrinter("Bar", Brand.ECLINE, "EC-58", "-"), listener).createPrintJob("e1", png, 0)
        // The EC Line output must hold the whole raster header somewhere.
        assertTrue(printed("ecline.prn").holds(rasterHead))
    }
}
