/*
 * Fills the whole screen with the printer list fragment.
 */
package com.fenletor.printstation.scene.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.printer.settings.SettingFragment

/** The printer list screen. */
class PrintersSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start, because a recreated activity gets its fragment back
        // from the fragment manager. Adding it here too would stack a second one.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingFragment()).commit()
    }
}
