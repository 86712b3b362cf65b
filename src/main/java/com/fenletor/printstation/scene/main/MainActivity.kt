/*
 * Shows the admin panel and starts the print spooler, and does both only on a fresh start, not
 * when the activity is recreated.
 */
package com.fenletor.printstation.scene.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.adminpanel.AdminPanelFragment
import com.fenletor.printstation.PrintStation

/**
 * The launcher: shows the admin panel and starts the print spooler.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is non-null after a recreation such as a rotation. In that case the
        // fragment manager restores the panel itself, and the spooler is not restarted a second
        // time.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, AdminPanelFragment()).commit()
            PrintStation.restartPrintSpooler()
        }
    }
}
