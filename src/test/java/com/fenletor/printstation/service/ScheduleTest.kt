/*
 * Robolectric tests for the service's scheduled restarts and its disk logging: a daily restart
 * time must set an alarm whose firing restarts the service, a SCHEDULE_CHECK broadcast must start
 * it, and a Logger line must reach the day's log.csv. tearDown stops the service and the REST
 * server.
 */
package com.fenletor.printstation.service

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.fenletor.printstation.Host
import com.fenletor.printstation.PrintStation
import com.fenletor.printstation.R
import com.fenletor.printstation.configure
import com.fenletor.printstation.jobsServer
import com.orhanobut.logger.Logger
import com.ralvato.logger.DiskLogStrategy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    /**
     * Created on first use, but tearDown's rest.stop() touches it, so a test that never needs it
     * still starts and stops one server.
     */
    private val rest by lazy { jobsServer(tmp.root) }

    @After fun tearDown() {
        host.stop()
        rest.stop()
    }

    @Test fun dailyRestartIsSetForTheNextOccurrenceAndRestarts() {
        val now = Calendar.getInstance()
        // One minute before now, cut to whole minutes, so the time has already passed today: at
        // 10:30:15 it is 10:29:00, and the next line moves it to 10:29:00 tomorrow.
        val at = (now.clone() as Calendar).apply { add(Calendar.MINUTE, -1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        if (!at.after(now)) at.add(Calendar.DAY_OF_YEAR, 1)
        configure(app, tmp.root, "[]", rest)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_enableScheduleRestart_key), true)
                .putString(app.getString(R.string.pref_scheduleRestartTime_key), "${at[Calendar.HOUR_OF_DAY]}:${at[Calendar.MINUTE]}").commit()
        PrintStation.restartPrintSpooler()
        assertTrue(host.runUntil { host.service?.initialized?.get() == true })
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        assertEquals(at.timeInMillis / 1000, alarm.triggerAtTime / 1000)
        alarm.operation!!.send()
        // 2 counts the start from restartPrintSpooler plus the restart the alarm's PendingIntent
        // causes.
        assertTrue(host.runUntil { host.starts == 2 })
    }

    @Test fun theCrashCheckBroadcastRestartsTheService() {
        configure(app, tmp.root, "[]", rest)
        // Nothing else starts the service in this test, so starts reaching 1 shows the broadcast
        // alone did it.
        app.sendBroadcast(Intent("${app.packageName}.SCHEDULE_CHECK").setPackage(app.packageName))
        assertTrue(host.runUntil { host.starts == 1 })
    }

    @Test fun aLoggedLineReachesTheCsvFile() {
        Logger.d("printed \"A12\"")
        val file = File(File(DiskLogStrategy.rootDirectory(app), DiskLogStrategy.dateDirectoryFormatter.format(Date())), "log.csv")
        // CSV quoting doubles the quotes inside the message and wraps it in quotes, so printed
        // "A12" becomes "printed ""A12""", after level D and an empty field.
        assertTrue(host.runUntil { file.exists() && file.readText().contains(",D,,\"printed \"\"A12\"\"\"") })
    }
}
