package app.printer

import android.content.Context
import com.orhanobut.logger.Logger
import com.fenletor.printstation.model.PreferencePrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

abstract class PrintStationPrinter(
    val context: Context,
    val preference: PreferencePrinter,
    listener: Listener
) : PrintJob.Listener, CoroutineScope {

    sealed class State(val code: Int) {
        object Normal : State(0)
        class Warning(code: Int) : State(code)
        /**
         * Error codes are negated, so errors are below zero, warnings above zero and Normal is
         * zero. Warning(1) and Error(1) therefore report different codes.
         */
        class Error(code: Int) : State(-code)
    }

    sealed class GeneralWarningCase(val code: Int) {
        object PaperNearEnd : GeneralWarningCase(1)
    }

    interface Listener {
        fun onStateChanged(id: String, code: Int, printJobIds: Array<String>)
        fun onPrintJobStatusChange(id: String, jobId: String, numOfRetried: Int, maxOfRetry: Int)
    }

    /**
     * SupervisorJob keeps one failing job from cancelling the consumer loop and the other jobs.
     * Jobs connect and write to their printer, so they run on IO, off the main thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    internal val printJobIds = Collections.synchronizedList(mutableListOf<String>())
    internal val printJobsChannel = Channel<PrintJob>(Channel.UNLIMITED)

    /**
     * Held weakly so the printer does not keep the listener alive. Once it is collected,
     * notifications are skipped.
     */
    private val weakRefListener = WeakReference(listener)

    private val tempFolder: File by lazy { context.cacheDir }

    internal var printingPrintJob = AtomicReference<PrintJob?>(null)

    abstract suspend fun execute(printJob: PrintJob)
    abstract fun onDestroy()

    init {
        // consumes queued print jobs, executing one at a time
        launch {
            printJobsChannel.consumeEach { printJob ->
                GlobalScope.launch(coroutineContext) {
                    // Only one job executes at a time. A job that finds the slot taken is
                    // re-queued after 50 ms, behind any jobs already waiting.
                    if (printingPrintJob.compareAndSet(null, printJob)) {
                        execute(printJob)
                        printJobIds.remove(printJob.id)
                        printingPrintJob.set(null)
                        // The state code may be unchanged, so the shorter job list is told here.
                        notifyStateChanged()
                        Logger.i("printJob@${printJob.id} completed")
                    } else {
                        Logger.i("printJob@${printJob.id} canceled because there is a print job in progress")
                        delay(50)
                        printJobsChannel.send(printJob)
                    }
                }
            }
        }
    }

    fun getPrintJobs(): Array<String> {
        return printJobIds.toTypedArray()
    }

    protected var state: State = State.Normal
        set(value) {
            // Listeners hear only about code changes. Replacing a Warning(1) with another
            // Warning(1) sends nothing.
            val changed = field.code != value.code
            field = value
            if (changed) {
                notifyStateChanged()
            }
        }

    internal fun notifyStateChanged() {
        weakRefListener.get()?.onStateChanged(preference.name, state.code, getPrintJobs())
    }

    fun createPrintJob(id: String, raw: Any, maxOfRetry: Int) {
        when (raw) {
            is ByteArray -> {
                add(PrintJob.createCommandJob(id, raw, maxOfRetry, this))
            }
            is String -> {
                add(PrintJob.createBase64Job(id, raw, maxOfRetry, this))
            }
            else -> {
                TODO("not yet supported")
            }
        }
    }

    fun destroy() {
        // Cancelling stops the consumer and any running job. Closing then makes later adds fail.
        cancel()
        printJobsChannel.close()
        onDestroy()
    }

    fun add(printJob: PrintJob) = launch(Dispatchers.IO) {
        // Listed before the send, so the consumer cannot finish the job before it is listed.
        printJobIds.add(printJob.id)
        try {
            // Once destroy has closed the channel, send throws and the id is dropped again.
            printJobsChannel.send(printJob)
            notifyStateChanged()
            Logger.i("printJob@${printJob.id} queued")
        } catch (cse: ClosedSendChannelException) {
            // printer destroyed, the job is dropped
            printJobIds.remove(printJob.id)
        }
    }
}
