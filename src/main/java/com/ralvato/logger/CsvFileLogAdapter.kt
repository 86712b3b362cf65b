/*
 * Builds a disk log adapter whose entries are formatted as CSV and written through a handler on
 * its own background thread.
 */
package com.ralvato.logger

import android.content.Context
import android.os.HandlerThread
import android.os.Process

import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.FormatStrategy

class CsvFileLogAdapter(formatStrategy: FormatStrategy) : DiskLogAdapter(formatStrategy) {
    companion object {
        fun create(context: Context): CsvFileLogAdapter {
            val threadName = context.packageName + ".logger"
            // A background-priority HandlerThread named after the package; it is started before
            // its looper is read below.
            val thread = HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND).apply {
                start()
            }


            // The write handler runs on that thread's looper, and the CSV formatter passes its
            // output to this strategy.
            val logStrategy = DiskLogStrategy(DiskLogStrategy.WriteLogHandler(context, thread.looper))
            val formatStrategy = CsvFormatStrategy(logStrategy)
            return CsvFileLogAdapter(formatStrategy)

        }

    }
}
