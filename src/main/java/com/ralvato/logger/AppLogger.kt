/*
 * Sets up logging once per process. Boolean resources turn on console logging, and file logging
 * only when console logging is also on. Then it deletes anything in the log root that is not one
 * of the last thirty days' directories. A companion flag makes repeated install calls return
 * early.
 */
package com.ralvato.logger

import android.app.Application
import android.content.Context

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

import java.io.File
import java.util.Calendar

class AppLogger {
    companion object {
        private var installed: Boolean = false

        internal fun install(application: Application) {
            if (installed) {
                return
            }

            application.applicationContext.run {
                if (resources.getBoolean(R.bool.logger_loggable)) {
                    Logger.addLogAdapter(AndroidLogAdapter())
                    if (resources.getBoolean(R.bool.logger_logFile)) {
                        Logger.addLogAdapter(CsvFileLogAdapter.create(this))
                    }
                }
            }

            // clear logs
            try {
                val directory = DiskLogStrategy.rootDirectory(application.applicationContext)
                // Builds the thirty kept day directories, from today (days = 0) back to 29 days
                // ago, named with the shared date format.
                val fileSet = (0..29).map { days ->
                    val date = Calendar.getInstance().also {
                        it.add(Calendar.DAY_OF_YEAR, -1 * days)
                    }.time
                    File(directory, DiskLogStrategy.dateDirectoryFormatter.format(date))
                }
                // Any entry whose path matches none of those is deleted recursively, and any
                // exception here is swallowed.
                val allFiles = directory.listFiles()
                allFiles.filter { it !in fileSet }
                        .forEach { it.deleteRecursively() }

            } catch (e: Exception) {
            }

            // Set even if cleanup failed, so cleanup is not retried.
            installed = true
        }
    }
}
