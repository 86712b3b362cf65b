/*
 * Queues print jobs for one configured printer and runs them one at a time on a background
 * coroutine, while subclasses do the device-specific printing in execute. The create methods build
 * a PrintJob and pass it to add, which records its id and sends it into an unbounded channel. A
 * single consumer, launched at construction, takes jobs in order and retries each one until it
 * completes or runs out of retries. The pending ids, the current job and the state are reported to
 * a weakly held listener, which also receives each job's status changes. destroy cancels the scope
 * and closes the channel, which ends the consumer.
 */
package com.fenletor.printstation.printer

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.orhanobut.logger.Logger
import com.fenletor.printstation.model.PreferencePrinter
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class PrintStationPrinter(val context: Context, val preference: PreferencePrinter, listener: Listener) : PrintJob.Listener, CoroutineScope {

    /**
     * With a SupervisorJob, a failing child coroutine such as one add call does not cancel the
     * scope or the consumer loop.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Holds the ids of queued and printing jobs; it is synchronized because add runs on Default
     * and the consumer on IO.
     */
    private val printJobIds = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Because the channel is unlimited, send never waits for capacity; it only fails once the
     * channel is closed.
     */
    private val printJobsChannel = Channel<PrintJob>(Channel.UNLIMITED)

    /**
     * Held weakly so the printer does not keep the listener alive; once it is collected, callbacks
     * are skipped.
     */
    private val weakRefListener: WeakReference<Listener> = WeakReference(listener)

    /**
     * Created only on first use by createBitmapPrintJob, under external storage at
     * packageName/printer name.
     */
    private val tempFolder by lazy {
        val printableDir = File(Environment.getExternalStorageDirectory(), "${context.packageName}/${preference.name}")
        if (!printableDir.exists()) {
            printableDir.mkdirs()
        }
        printableDir
    }

    internal var printingPrintJob = AtomicReference<PrintJob?>(null)

    internal var state: State = State.Normal
        set(value) {
            // Codes are compared rather than instances, so Normal to Error(2) (0 to -2) notifies,
            // but Warning(1) to another Warning(1) does not.
            val isChanged = state.code != value.code
            field = value
            if (isChanged) {
                onStateChanged()
            }
        }

    /**
     * Returns a snapshot array, so callers never see later queue changes.
     */
    val printJobs: Array<String>
        get() = printJobIds.toTypedArray()
    val numberOfPrintJobs: Int
        get() = printJobs.size
    val stateCode: Int
        get() = state.code

    init {
        observePrintJobs()
    }

    fun createPrintJob(id: String, raw: Any, maxOfRetry: Int) {
        when (raw) {
            is ByteArray -> createCommandsPrintJob(id, raw, maxOfRetry)
            is String -> createBase64ImagePrintJob(id, raw, maxOfRetry)
            else -> TODO("not yet supported")
        }
    }

    @Throws(IOException::class)
    fun createBitmapPrintJob(id: String, bitmap: Bitmap, maxOfRetry: Int): Boolean {
        // When create returns null, nothing is queued and false is returned.
        return PrintJob.create(id, bitmap, tempFolder, maxOfRetry, this)?.let {
            add(it)
            true
        } ?: false
    }

    fun createBase64ImagePrintJob(id: String, base64Image: String, maxOfRetry: Int) {
        add(PrintJob.create(id, base64Image, maxOfRetry, this))
    }

    fun createCommandsPrintJob(id: String, commands: ByteArray, maxOfRetry: Int) {
        add(PrintJob.create(id, commands, maxOfRetry, this))
    }

    fun destroy() {
        // Cancelling stops the consumer and pending adds; closing the channel makes later sends
        // throw, which add catches.
        cancel()
        printJobsChannel.close()
        onDestroy()
    }

    abstract suspend fun execute(printJob: PrintJob)

    abstract fun onDestroy()

    private fun observePrintJobs() {
        launch {
            Logger.i("start observing printer@${preference.name}")
            // hasNext suspends until a job arrives and returns false once the channel is closed.
            val itr = printJobsChannel.iterator()
            if (itr.hasNext()) {
                var printJob = itr.next()
                printingPrintJob.set(printJob)
                printJob.status = PrintJob.Status.Printing
                execute(printJob)
                // retry until completed or out of retries (-1 means unlimited)
                while (printJob.status != PrintJob.Status.Completed && (printJob.maxOfRetry == -1 || printJob.numberOfRetry < printJob.maxOfRetry)) {
                    // Waits three seconds before each retry.
                    delay(3000)
                    printJob.status = PrintJob.Status.Printing
                    execute(printJob)
                }
                // Clears the current job and drops its id before notifying, so the listener sees
                // the shortened list.
                printingPrintJob.set(null)
                printJobIds.remove(printJob.id)
                onStateChanged()
                // Handles every later job with the same steps as the first.
                while (itr.hasNext()) {
                    printJob = itr.next()
                    printingPrintJob.set(printJob)
                    printJob.status = PrintJob.Status.Printing
                    execute(printJob)
                    while (printJob.status != PrintJob.Status.Completed && (printJob.maxOfRetry == -1 || printJob.numberOfRetry < printJob.maxOfRetry)) {
                        delay(3000)
                        printJob.status = PrintJob.Status.Printing
                        execute(printJob)
                    }
                    printingPrintJob.set(null)
                    printJobIds.remove(printJob.id)
                    onStateChanged()
                }
            }
        }
    }

    /**
     * Runs asynchronously, so a job may not be listed yet when a create method returns.
     */
    @ExperimentalCoroutinesApi
    private fun add(printJob: PrintJob) = launch(Dispatchers.Default) {
        // The id is listed before the send, so the consumer cannot finish the job before it is
        // listed; a refused send drops it again.
        printJobIds.add(printJob.id)
        try {
            printJobsChannel.send(printJob)
        } catch (e: ClosedSendChannelException) {
            // ignored
            printJobIds.remove(printJob.id)
            return@launch
        }
        try {
            // The listener is told only after the send succeeds.
            onStateChanged()
            Logger.i("printJob@${printJob.id} queued")
        } catch (e: ClosedSendChannelException) {
            // ignored
        }
    }

    private fun onStateChanged() {
        weakRefListener.get()?.run {
            onStateChanged(preference.name, state.code, printJobs)
        }
    }

    /**
     * Forwards PrintJob callbacks to the listener, adding the printer name and turning the status
     * into its code.
     */
    override fun onPrintJobStatusChange(id: String, status: PrintJob.Status, numOfRetried: Int) {
        weakRefListener.get()?.run {
            onPrintJobStatusChange(preference.name, id, status.code, numOfRetried)
        }
    }

    interface Listener {
        fun onStateChanged(printer: String, state: Int, printJobs: Array<String>)

        fun onPrintJobStatusChange(printer: String, printJobId: String, status: Int, numOfRetried: Int)
    }

    /**
     * Error negates its reason, so Error(3) has code -3, apart from Normal's 0 and positive
     * warning codes.
     */
    sealed class State(val code: Int) {
        object Normal : State(0)
        class Error(reason: Int) : State(-reason)
        class Warning(code: Int) : State(code)
    }

    sealed class GeneralWarningCase(val code: Int) {
        object PaperNearEnd : GeneralWarningCase(1)
    }
}
