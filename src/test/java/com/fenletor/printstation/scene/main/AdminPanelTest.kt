/*
 * Drives the main screen's admin panel while Host serves a running PrintSpooler service. The
 * service has two printers: Counter of brand SUNMI, and Kitchen of brand Epson aimed at a closed
 * port. Tests wait with host.runUntil for cards or service state, read each printer card from the
 * RecyclerView by its name, and accept restart dialogs through the latest AlertDialog. Host is
 * built after the activity so that it serves the service starts the activity queued, and tearDown
 * stops the service before the jobs server.
 */
package com.fenletor.printstation.scene.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import app.printer.settings.PreferencesFragment
import app.printer.SunmiPrinter
import com.fenletor.printstation.COUNTER
import com.fenletor.printstation.Host
import com.fenletor.printstation.R
import com.fenletor.printstation.configure
import com.fenletor.printstation.jobsServer
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.restserver.PrintJobServer
import com.fenletor.printstation.scene.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AdminPanelTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: MainActivity
    private lateinit var host: Host
    private lateinit var rest: PrintJobServer
    /**
     * A port that was free and is closed again, so the Kitchen printer has nowhere to connect.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @Before fun setUp() {
        rest = jobsServer(tmp.root)
        configure(RuntimeEnvironment.getApplication(), tmp.root, """[$COUNTER,
            {"name":"Kitchen","brand":"Epson","model":"TM-T88","target":"TCP:127.0.0.1:$closedPort"}]""", rest)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = Host(activity.application)
    }

    @After fun tearDown() {
        host.stop()
        rest.stop()
    }

    private fun card(name: String): View? {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview_admin_panel)
        // The list is measured and laid out on each call so that it creates child views for its
        // current items.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.textview_item_admin_panel_item_name).text == name }
    }

    /**
     * A missing card gives the text "null", since toString is called on a null value, so it never
     * matches an expected value.
     */
    private fun text(name: String, id: Int) = card(name)?.findViewById<TextView>(id)?.text.toString()

    private fun confirm() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test fun showsOneCardPerPrinterWithItsStateAndJobsWhileTheServerIsDown() {
        // Stopping the REST server first shows that the cards appear even when jobs cannot be
        // fetched.
        rest.stop()
        assertTrue(host.runUntil { card("Counter") != null && card("Kitchen") != null })
        assertEquals("TCP:127.0.0.1:$closedPort", text("Kitchen", R.id.textview_item_admin_panel_printer_target))
        assertEquals("TM-T88", text("Kitchen", R.id.textview_item_admin_panel_printer_model))
        assertEquals("Normal", text("Counter", R.id.textview_item_admin_panel_printer_status))
        assertEquals("Jobs: 0", text("Counter", R.id.textview_item_admin_panel_printer_progress))
    }

    @Test fun aPrinterWhoseJobFailsShowsItsErrorState() {
        // The test takes printers[1] as Kitchen, the second configured printer, so its job fails
        // on the closed port.
        assertTrue(host.runUntil { host.service?.printers?.size == 2 && card("Kitchen") != null })
        var refreshes = 0
        // onChanged counts only whole-list refreshes; item-level change notifications do not call
        // it.
        activity.findViewById<RecyclerView>(R.id.recyclerview_admin_panel).adapter!!.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() { override fun onChanged() { refreshes++ } })
        host.service!!.printers[1].createPrintJob("j1", byteArrayOf(0x1B, 0x40), 0)
        assertTrue(host.runUntil { text("Kitchen", R.id.textview_item_admin_panel_printer_status).startsWith("Error(") })
        assertEquals(0, refreshes) // once the cards are there, they change only by the diff
        val status = card("Kitchen")!!.findViewById<TextView>(R.id.textview_item_admin_panel_printer_status)
        // The status background is a ripple, and its layer with this id is the shape that gets the
        // state color.
        val shape = (status.background as RippleDrawable).findDrawableByLayerId(R.id.item_admin_panel_background) as GradientDrawable
        assertEquals(activity.getColor(R.color.backgroundColorError), shape.color!!.defaultColor)
    }

    @Test fun aCardBoundAfterTheListWidthChangedTakesTheNewWidth() { // the scene.main copy of the adapter
        // The adapter is built directly with a width of 1000 and then given 2000 before binding,
        // so the bound card must use the later width.
        val adapter = AdminPanelAdapter(activity, arrayOf(app.adminpanel.PrinterViewModel("Counter", PreferencePrinter.Brand.SUNMI, "T2", "-", 0, 0)), 1000, 4,
            object : AdminPanelAdapter.PrinterRestartListener { override fun onPrinterRestart(name: String, brand: PreferencePrinter.Brand) {} })
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.recyclerViewWidth = 2000
        adapter.onBindViewHolder(holder, 0)
        // The expected width is 500 less twice the divider dimension, with the dimension truncated
        // to an int.
        assertEquals(500 - 2 * activity.resources.getDimension(R.dimen.width_divider_item_admin_panel).toInt(), holder.itemView.layoutParams.width)
    }

    @Test fun restartOnePrinterRebuildsIt() {
        assertTrue(host.runUntil { card("Counter") != null })
        val old = host.service!!.printers[0]
        // The test print button on the card opens the confirmation that confirm then accepts.
        card("Counter")!!.findViewById<Button>(R.id.button_setting_printer_item_test_print).performClick()
        confirm()
        // Restarting replaces the printer object at index 0. Identity, not equality, is compared,
        // and the new object must still be a SunmiPrinter.
        assertTrue(host.runUntil { host.service!!.printers[0] !== old })
        assertNotSame(old, host.service!!.printers[0])
        assertTrue(host.service!!.printers[0] is SunmiPrinter)
    }

    @Test fun restartAllRestartsTheService() {
        assertTrue(host.runUntil { host.service != null })
        // host.starts grows by one for each PrintSpooler start the host serves, so a larger count
        // shows that the service was started again.
        val starts = host.starts
        activity.findViewById<Button>(R.id.button_admin_panel_all_printer_restart).performClick()
        confirm()
        assertTrue(host.runUntil { host.starts > starts })
    }

    @Test fun settingsOpensFromThePanelAndItsRestartServiceRestartsTheService() {
        // The Android ID is changed after the app is up, so the settings screen must read it when
        // it opens rather than reuse the one Host set.
        assertTrue(host.runUntil { host.service?.initialized?.get() == true })
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        activity.findViewById<Button>(R.id.button_admin_panel_setting).performClick()
        // The settings screen is built from the intent the panel's button started, because
        // Robolectric does not launch activities by itself.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferencesFragment
        assertEquals("a1b2c3", fragment.findPreference<Preference>(settings.getString(R.string.pref_androidId_key))!!.summary)
        val starts = host.starts
        // Unlike the panel's buttons, no confirm step is taken here.
        settings.findViewById<Button>(R.id.button_settings_restart_service).performClick()
        assertTrue(host.runUntil { host.starts > starts })
    }
}
