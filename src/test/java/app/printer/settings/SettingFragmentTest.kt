/*
 * Drives the printer list screen through PrintersSettingsActivity under Robolectric. Each test
 * seeds the pref_printers preference, acts on the cards and the PrinterSettingsDialog, and then
 * reads the preference back to check the stored list. The test-print tests stand up loopback
 * sockets as printers and check that bytes arrive on them.
 */
package app.printer.settings

import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.printstation.R
import com.fenletor.printstation.model.MoshiAdapters
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.PreferencePrinter.Brand
import com.fenletor.printstation.scene.settings.PrintersSettingsActivity
import com.ralvato.appextensions.App
import com.ralvato.appextensions.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    private lateinit var fragment: SettingFragment
    private val a = PreferencePrinter("A", Brand.EPSON, "TM-T88", "TCP:127.0.0.1")
    /**
     * The model is the Build.MODEL string of the test environment.
     */
    private val b = PreferencePrinter("B", Brand.SUNMI, android.os.Build.MODEL, "-")

    /**
     * Parses the stored JSON back into a list; PreferencePrinter is a data class, so lists compare
     * by value.
     */
    private fun stored() = MoshiAdapters.preferencePrinters.fromJson(Preferences.getString(R.string.pref_printers_key, R.string.pref_printers_def))!!.toList()

    private fun open(vararg printers: PreferencePrinter) {
        App.context = RuntimeEnvironment.getApplication()
        // The preference is seeded before the activity starts, so the fragment loads exactly these
        // printers.
        Preferences.get().edit().putString(App.context.getString(R.string.pref_printers_key), MoshiAdapters.preferencePrinters.toJson(arrayOf(*printers))).commit()
        // setup() takes the activity through create, start and resume, and the activity's only
        // fragment is the list.
        fragment = Robolectric.buildActivity(PrintersSettingsActivity::class.java).setup().get().supportFragmentManager.fragments.single() as SettingFragment
        // Waits until both the adapter and the laid-out views hold every printer, because card()
        // needs bound view holders.
        waitFor { list().adapter!!.itemCount == printers.size && list().childCount == printers.size }
    }

    private fun waitFor(done: () -> Boolean) {
        // Tries up to 500 times, about 10 seconds in all. Each round first runs the work posted to
        // the main looper.
        repeat(500) { ShadowLooper.idleMainLooper(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun list() = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list)
    /**
     * The cast fails if the row at position i is not laid out.
     */
    private fun card(i: Int) = list().findViewHolderForAdapterPosition(i) as PrinterSettingAdapter.PrinterSettingViewHolder
    private fun dialogView() = (fragment.parentFragmentManager.findFragmentByTag("PrinterSettingsDialog") as PrinterSettingsDialog).requireView()
    /**
     * Idling after the click runs the work the click posted, such as showing a dialog or saving.
     */
    private fun click(v: View) { v.performClick(); ShadowLooper.idleMainLooper() }

    @Test fun addsThroughTheDialogAndRefusesAnEmptyName() {
        open()
        click(fragment.requireView().findViewById(R.id.button_setting_printer_list_add_printer))
        dialogView().findViewById<EditText>(R.id.editText_printerDialog_target).setText("TCP:127.0.0.1")
        click(dialogView().findViewById(R.id.button_printerDialog_add))
        // An empty name is refused: the dialog stays open and nothing is stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf<PreferencePrinter>(), stored())
        dialogView().findViewById<EditText>(R.id.editText_printerDialog_name).setText("A")
        dialogView().findViewById<Spinner>(R.id.spinner_printer_model).setSelection(12)
        click(dialogView().findViewById(R.id.button_printerDialog_add))
        assertEquals(listOf(a), stored())
    }

    @Test fun editsAndDeletesFromTheCardAndTheDialog() {
        open(a, b, a.copy(name = "C"))
        click(card(1).editButton)
        dialogView().findViewById<EditText>(R.id.editText_printerDialog_name).setText("B2")
        // The add button of a dialog opened from a card saves the edit in place, so the renamed
        // printer keeps position 1.
        click(dialogView().findViewById(R.id.button_printerDialog_add))
        assertEquals(listOf(a, b.copy(name = "B2"), a.copy(name = "C")), stored())
        click(card(0).deleteButton)
        assertEquals(listOf(b.copy(name = "B2"), a.copy(name = "C")), stored())
        // After the delete, the cards shift. Waiting for two laid-out children makes card(1) refer
        // to the printer now at position 1.
        waitFor { list().childCount == 2 }
        click(card(1).editButton)
        click(dialogView().findViewById(R.id.button_printerDialog_delete))
        assertEquals(listOf(b.copy(name = "B2")), stored())
    }

    @Test fun exportThenImportGivesBackTheList() {
        File(Environment.getExternalStorageDirectory(), "PrintStation").mkdirs()
        open(a, b)
        click(fragment.requireView().findViewById(R.id.button_setting_printer_list_export))
        // Clearing the stored list means only the exported data can bring both printers back on
        // import.
        Preferences.get().edit().putString(App.context.getString(R.string.pref_printers_key), "[]").commit()
        click(fragment.requireView().findViewById(R.id.button_setting_printer_list_import))
        assertEquals(listOf(a, b), stored())
    }

    @Test fun testPrintReachesThePrinter() {
        // Port 0 gives a free port, and a backlog of 1 is enough for the single test print.
        val printer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Accepts one connection and counts the bytes until the sender closes it.
        val received = Executors.newSingleThreadExecutor().submit<Int> { printer.accept().use { it.getInputStream().readBytes().size } }
        open(a.copy(target = "TCP:127.0.0.1:${printer.localPort}"))
        click(card(0).testPrintButton)
        // The toast text is the one the fragment shows when the test print completes.
        waitFor { ShadowToast.showedToast("A test print is completed :: status: 2") }
        // get() blocks until the read ends, and more than zero bytes shows the print reached the
        // socket.
        assertTrue(received.get() > 0)
    }

    @Test fun epsonAndStarDiscoveryFillTheDialogAndItsTestPrintReachesThePickedPrinter() {
        com.epson.epos2.discovery.Discovery.stop() // the SDK's discovery is process-wide; a dialog of an earlier test left it running
        open()
        // Runs once for each of spinner brand positions 0 and 1.
        for (brand in listOf(0, 1)) {
            val printer = ServerSocket(0, 9, InetAddress.getLoopbackAddress())
            // Keeps accepting connections and skips those that send nothing, until one delivers
            // bytes.
            val printed = Executors.newSingleThreadExecutor().submit<Int> { generateSequence { printer.accept().use { it.getInputStream().readBytes().size } }.first { it > 0 } }
            val target = "127.0.0.1:${printer.localPort}"
            // Putting the socket's address under RawTcp.HOSTS_KEY is what lets discovery find it.
            Preferences.get().edit().putString(rawtcp.RawTcp.HOSTS_KEY, target).commit()
            // Only the first round opens the dialog; the second round switches the brand in the
            // same dialog.
            if (brand == 0) click(fragment.requireView().findViewById(R.id.button_setting_printer_list_add_printer))
            dialogView().findViewById<Spinner>(R.id.spinner_printer_brand).setSelection(brand, false)
            val found = dialogView().findViewById<RecyclerView>(R.id.recyclerView_discovered_printers)
            // Waits until discovery lists the socket as the first row's target.
            waitFor { (found.getChildAt(0) as? android.view.ViewGroup)?.findViewById<android.widget.TextView>(R.id.textView_printer_target)?.text == "TCP:$target" }
            click(found.getChildAt(0))
            // Picking the found row fills the target field with it.
            assertEquals("TCP:$target", dialogView().findViewById<EditText>(R.id.editText_printerDialog_target).text.toString())
            click(dialogView().findViewById(R.id.button_printerDialog_testPrint))
            // The future completes once the picked printer's test print has sent bytes.
            waitFor { printed.isDone }
        }
    }
}
