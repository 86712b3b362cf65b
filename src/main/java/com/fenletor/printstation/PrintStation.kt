/*
 * Application subclass that sets up a shared context, the logger, a storage folder named after the
 * app, and a crash handler. On a crash it logs the throwable, passes a broadcast alarm due one
 * minute later to AlarmManager, and then exits the process. The companion functions read
 * App.context, so they depend on attachBaseContext having set it first. restartPrintSpooler stops
 * a running PrintSpooler service before starting it again as a foreground service.
 */
package com.fenletor.printstation

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDex
import com.orhanobut.logger.Logger
import com.ralvato.appextensions.App
import com.ralvato.extensions.isServiceRunning
import com.ralvato.extensions.setAlarm
import com.ralvato.logger.AppLogger
import com.fenletor.printstation.service.PrintSpooler
import java.io.File

class PrintStation : Application(), Thread.UncaughtExceptionHandler {

    private val uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // App.context is set here, before onCreate runs, so onCreate and the companion functions
        // can already use it.
        App.context = this
        // only if build is less than L need to call multidex
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Add Uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(this)
        AppLogger.install(this)

        // If file doesn't exist, create it manually.
        val file = File(Environment.getExternalStorageDirectory(), App.context.getString(R.string.app_name))
        if (!file.exists()) {
            File(Environment.getExternalStorageDirectory(), App.context.getString(R.string.app_name)).mkdirs()
        }
    }

    /**
     * This does not return normally, because scheduleRestartAndExit ends the process after
     * logging.
     */
    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")
        scheduleRestartAndExit()
    }

    companion object {
        fun isPrintSpoolerRunning(): Boolean {
            return App.context.isServiceRunning(PrintSpooler::class.java)
        }

        fun scheduleRestartAndExit() {
            val intent = Intent(App.context.packageName + ".SCHEDULE_CHECK").setPackage(App.context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(App.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val am = App.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The delay in milliseconds: 1 * 60 * 1000 = 60000, which is one minute.
            val schedulePeriod = 1 * 60 * 1000

            // elapsedRealtime counts from boot and includes time spent asleep, which matches the
            // ELAPSED_REALTIME_WAKEUP alarm type used below.
            val restartTime = SystemClock.elapsedRealtime() + schedulePeriod
            am.setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, restartTime, pendingIntent)
            // The process exits only after the alarm has been handed to AlarmManager, so the
            // broadcast can still arrive after this process is gone.
            System.exit(0)
        }

        fun restartPrintSpooler() {
            if (isPrintSpoolerRunning()) {
                // Stopping the service first means the start below creates a fresh instance
                // instead of reaching the one that is already running.
                App.context.stopService(Intent(App.context, PrintSpooler::class.java))
            }
            ContextCompat.startForegroundService(App.context, Intent(App.context, PrintSpooler::class.java))
        }
    }
}
