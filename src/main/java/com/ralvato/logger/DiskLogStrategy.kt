package com.ralvato.logger

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hands each formatted line to a handler on the logger's own thread, which appends it to the day's
 * file under the app's folder on external storage.
 */
class DiskLogStrategy(private val handler: Handler) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    class WriteLogHandler(private val context: Context, looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val directory = File(rootDirectory(context), dateDirectoryFormatter.format(Date()))
            try {
                directory.mkdirs()
                File(directory, FILE_NAME).appendText(msg.obj as String)
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        const val FILE_NAME = "log.csv"
        val dateDirectoryFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        fun rootDirectory(context: Context) =
                File(File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name)), "logs")
    }
}
