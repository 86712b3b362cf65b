/*
 * Lays out the settings screen, wires its three buttons to one listener class and places the
 * preferences from R.xml.preferences into the settings container.
 */
package com.fenletor.printstation.scene.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.printer.settings.PreferencesFragment
import com.fenletor.printstation.R

/** The settings screen: the preferences with back, restart service and exit buttons. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The list index is passed as the id: 0 for back, 1 for restart service and 2 for exit.
        // Reordering this list changes which action each button gets.
        listOf(R.id.button_settings_back, R.id.button_settings_restart_service, R.id.button_settings_exit)
            .forEachIndexed { id, buttonId -> findViewById<View>(buttonId).setOnClickListener(SettingsClickListener(id, this)) }
        // Added only on a fresh start, so a recreation does not stack a second preferences
        // fragment.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(R.id.settings_container, PreferencesFragment.create(R.xml.preferences)).commit()
    }
}
