package com.fenletor.printstation.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenletor.printstation.PrintStation

/**
 * Receives the daily restart alarm (SCHEDULE_RESTART) and the alarm set after a crash
 * (SCHEDULE_CHECK), and restarts the print spooler.
 */
class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PrintStation.restartPrintSpooler()
    }
}
