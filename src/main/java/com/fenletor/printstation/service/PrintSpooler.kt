/*
 * Runs a foreground service that owns the configured printers and routes print work and status
 * between them, a message broker, a backend API and other apps on the device. Creation posts a
 * persistent notification, registers this object on the EventBus and launches initialize() on a
 * supervised coroutine scope that onDestroy cancels. The printers array is rebuilt from stored
 * JSON by initPrinters and is read by the topic subscription, the job fetch and shutdown. Printers
 * report back through the Listener callbacks: job status either goes out as a broadcast or is
 * uploaded one job at a time, and state changes become conflated status requests on channel.
 */
package com.fenletor.printstation.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.orhanobut.logger.Logger
import com.fenletor.printstation.R
import com.fenletor.printstation.api.ApiClient
import app.printer.SunmiPrinter
import app.printer.EpsonPrinter
import app.printer.StarPrinter
import app.printer.NexgoN5Printer
import app.printer.ECLinePrinter
import com.fenletor.printstation.printer.PrintStationPrinter
import com.fenletor.printstation.resources.Resources
import app.adminpanel.PrinterViewModel
import app.printer.spooler.App2AppPrintJobCoroutine
import app.printer.spooler.JobStatusUpdater
import app.printer.spooler.LogDispatcherHolder.LOG_DISPATCHER
import app.printer.spooler.MessageEventWorker
import app.printer.spooler.PrinterStateLogger
import app.printer.spooler.initialize
import app.printer.spooler.onConnectionStatus
import app.printer.spooler.onIncomingMessage
import app.printer.spooler.postPrintersStatus

import com.ralvato.appextensions.App
import com.ralvato.appextensions.Preferences
import com.ralvato.deviceextensions.Device
import com.ralvato.extensions.setAlarm
import com.ralvato.papercupphone.PaperCupPhone
import com.ralvato.papercupphone.PaperCupPhoneAdapter
import com.fenletor.printstation.model.MoshiAdapters
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.printjob.PrintRequests

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class PrintSpooler : Service(), PrintStationPrinter.Listener, CoroutineScope {

    /**
     * A context element carrying SystemClock.elapsedRealtime() taken when it is constructed, so
     * the scope of each service instance carries one id, printed as "id@<millis>".
     */
    class Auth : AbstractCoroutineContextElement(Auth) {
        companion object Key : CoroutineContext.Key<Auth>
        val id = SystemClock.elapsedRealtime()
        override fun toString(): String = "id@$id"
    }

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope; cancel() in
     * onDestroy stops every coroutine launched through this scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + Auth()

    /**
     * Receiver ids are built as "<prefix>.<id>", so onPrintJobStatusChange can recognise them with
     * startsWith and answer by broadcast instead of upload.
     */
    private val app2AppPrintJobPrefix by lazy { getString(R.string.app2AppPrintJobPrefix) }

    /**
     * Lazy because getString needs the service's Context, which is only attached after
     * construction; these are first read once callbacks run.
     */
    private val idKey by lazy { getString(R.string.idKey) }
    private val printerKey by lazy { getString(R.string.printerKey) }
    internal val typeKey by lazy { getString(R.string.typeKey) }
    internal val dataKey by lazy { getString(R.string.dataKey) }
    internal val maximumRetryKey by lazy { getString(R.string.maximumRetryKey) }

    internal val errorMessageKey by lazy { getString(R.string.errorMessageKey) }
    private val statusKey by lazy { getString(R.string.statusKey) }
    private val numberOfRetryKey by lazy { getString(R.string.numberOfRetryKey) }

    internal val invalidTypeMsg by lazy { getString(R.string.invalidTypeMsg) }
    internal val printerNotFoundMsg by lazy { getString(R.string.printerNotFoundMsg) }
    internal val invalidDataMsg by lazy { getString(R.string.invalidDataMsg) }
    internal val invalidJSONMsg by lazy { getString(R.string.invalidJSONMsg) }

    enum class RestartType(val value: String) {
        RESTART("restart"), REBOOT("reboot")
    }

    enum class ResponseFormat(val value: String) {
        Base64Image("base64Image"), JSON("json")
    }

    /**
     * DISCONNECTED.value is the payload of the last-will message set up in startMQTTService.
     */
    enum class ConnectionState(val value: String) {
        DISCONNECTED("0"), CONNECTED("2")
    }

    /**
     * Events travel over the EventBus; this class handles GetPrintersStatus and RestartPrinter,
     * while RequestPrintersStatus is the element type of channel.
     */
    sealed class Event {
        data class RestartPrinter(val name: String, val brand: PreferencePrinter.Brand) : Event()
        object GetPrintersStatus : Event()
        object RequestPrintersStatus : Event()
        data class PrintersState(val printers: Array<PrinterViewModel>) : Event()
    }

    /**
     * Matches "printStation" followed by one or more "/word" segments, e.g. "printStation/reboot"
     * or "printStation/devices/x/restart".
     */
    internal val printStationBaseUrlPattern = "printStation(/(\\w+))+"
    /**
     * The escaped dollar makes this the literal text "$CONNECTED/" followed by the device's
     * Android id; it is subscribed to alongside the other topics.
     */
    internal val queryConnection = "\$CONNECTED/${Device.androidId}"

    /**
     * Restart and reboot topics, each in a form for every device and a form filled with this
     * device's Android id.
     */
    private val baseTopics = arrayOf(
        "printStation/restart",
        "printStation/devices/%s/restart".format(Device.androidId),
        "printStation/reboot",
        "printStation/devices/%s/reboot".format(Device.androidId)
    )

    private val printerTopicFormat = "printStation/printers/%s/jobs/print"
    /**
     * Inverse of printerTopicFormat: for "printStation/printers/P1/jobs/print" group 1 is "P1";
     * only names made of word characters are captured.
     */
    internal val printerTopicPattern = "printStation/printers/(\\w+)/jobs/print"

    internal val printStationConnectionTopic = "printStation/connected/${Device.androidId}"

    internal val initialized = AtomicBoolean()
    @Volatile
    internal var printers = arrayOf<PrintStationPrinter>()

    internal val serverTimeDiff = AtomicLong()
    /**
     * CONFLATED keeps only the latest pending request, so five state changes arriving before the
     * consumer reads give one status refresh, and offer never suspends.
     */
    internal val channel = Channel<Event.RequestPrintersStatus>(Channel.CONFLATED)

    override fun onCreate() {
        super.onCreate()

        val name = PrintSpooler::class.simpleName

        // From Android O a silent, lock-screen-hidden channel is created; earlier versions take an
        // empty channel id, which NotificationCompat does not use there.
        val channelId = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> "$packageName.$name".also { channelId ->
                NotificationChannel(channelId, name.toString(), NotificationManager.IMPORTANCE_NONE)
                    .apply {
                        enableLights(false)
                        enableVibration(false)
                        lockscreenVisibility = Notification.VISIBILITY_SECRET
                        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).run {
                            createNotificationChannel(this@apply)
                        }
                    }
            }
            else -> ""
        }

        // startForeground needs a non-zero id; the ongoing notification keeps the service in the
        // foreground.
        NotificationCompat.Builder(this@PrintSpooler, channelId).run {
            setOngoing(true)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setSmallIcon(R.drawable.ico_printer_24)
            setContentTitle("$name is running")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setCategory(NotificationCompat.CATEGORY_CALL)
            }
            build()
        }.let { notification ->
            startForeground(1, notification) //service id can't equal to 0
        }

        // Registration comes before initialize() is launched, so events posted while it runs reach
        // the handlers below.
        EventBus.getDefault().register(this@PrintSpooler)

        launch { initialize() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) =
        START_STICKY

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        applicationContext.unregisterReceiver(receiver)
        EventBus.getDefault().unregister(this@PrintSpooler)
        PaperCupPhoneAdapter.disconnect(this@PrintSpooler)
        for (each in printers) each.destroy()
        // Closing the channel and then the scope stops this scope's coroutines; work started on
        // GlobalScope (status uploads, state logging) is not cancelled here.
        channel.cancel()
        cancel()
    }

    /**
     * BACKGROUND delivery keeps the EventBus posting thread out of message handling, which
     * continues in this scope.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: PaperCupPhone.Event.IncomingMessage) {
        launch { onIncomingMessage(event) }
    }

    /**
     * App-to-app jobs get a broadcast whose action is the job id itself, with status and retry
     * count as extras; all other jobs are uploaded.
     */
    override fun onPrintJobStatusChange(printer: String, printJobId: String, status: Int, numOfRetried: Int) {
        if (printJobId.startsWith(app2AppPrintJobPrefix)) {
            applicationContext.sendBroadcast(Intent(printJobId).also { intent ->
                intent.putExtra(statusKey, status)
                intent.putExtra(numberOfRetryKey, numOfRetried)
            })
            Logger.d("PrintJob@$printJobId latest status@$status broadcasted.")
        } else {
            // UNDISPATCHED runs the block in the calling thread up to its first suspension, so the
            // per-job Mutex is requested in callback order; e.g. statuses 1 then 2 for one job
            // upload as 1 then 2, because the second waits on the lock.
            GlobalScope.launch(LOG_DISPATCHER, CoroutineStart.UNDISPATCHED) {
                statusUploads.computeIfAbsent(printJobId) { Mutex() }.withLock { JobStatusUpdater(this@PrintSpooler, printJobId, status, numOfRetried)() }
            }
        }
    }

    private val receiver = App2AppPrintJobReceiver()

    /** Each job's lock: its states upload one at a time, in the order they changed. */
    private val statusUploads = ConcurrentHashMap<String, Mutex>()

    /**
     * spooler exposes the enclosing service to App2AppPrintJobCoroutine.
     */
    internal inner class App2AppPrintJobReceiver : BroadcastReceiver() {
        val spooler get() = this@PrintSpooler

        // Intents without an id extra are dropped; a missing printer extra becomes an empty name,
        // and the job runs in the service scope under id "<prefix>.<id>".
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.also {
                it.getStringExtra(idKey)?.also { id ->
                    val printJobId = "$app2AppPrintJobPrefix.$id"
                    val printerName = it.getStringExtra(printerKey) ?: ""
                    launch { App2AppPrintJobCoroutine(this@App2AppPrintJobReceiver, printerName, it, printJobId).run() }
                }
            }
        }

    }

    /**
     * Registered on the application context, the same context onDestroy unregisters from.
     */
    internal fun registerApp2AppPrintJobReceiver() {
        applicationContext.registerReceiver(receiver, IntentFilter("${packageName}.action.CREATE_PRINT_JOB"))
    }

    internal fun requestPrintersStatus() {
        channel.offer(Event.RequestPrintersStatus)
    }

    /**
     * Example with time "03:30": at 10:15 the hour has passed, so the alarm is tomorrow 03:30:00;
     * at exactly 03:30 the minute test also moves it to tomorrow; at 02:00 it stays today. A value
     * that is not two numbers split by ':' throws.
     */
    internal fun scheduleRestart() {
        if (Preferences.getBoolean(R.string.pref_enableScheduleRestart_key, R.bool.pref_enableScheduleRestart_def)) {
            val cal = Calendar.getInstance()
            Preferences.getString(R.string.pref_scheduleRestartTime_key, R.string.pref_scheduleRestartTime_def).split(":").run {
                map(String::toInt).toTypedArray()
            }.also {
                val hour = it[0]
                val minute = it[1]
                if (cal.get(Calendar.HOUR_OF_DAY) > hour ||
                    cal.get(Calendar.HOUR_OF_DAY) == hour && cal.get(Calendar.MINUTE) >= minute)
                    cal.add(Calendar.DAY_OF_YEAR, 1)
                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minute
                cal[Calendar.SECOND] = 0
            }
            // Same action, package and request code yield the same PendingIntent each call, and
            // FLAG_UPDATE_CURRENT updates it rather than creating a second one.
            val intent = Intent("${App.context.packageName}.SCHEDULE_RESTART").setPackage(App.context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(App.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            (getSystemService(Context.ALARM_SERVICE) as AlarmManager).setAlarm(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pendingIntent)
        }
    }

    /**
     * Reads printers, so it must run after initPrinters. With printers "A" and "B" the list is
     * four base topics, two printer topics and queryConnection, seven in all, paired with seven
     * QoS values of 1.
     */
    internal fun startMQTTService() {
        if (!Preferences.getBoolean(R.string.pref_enableMQTTService_key, R.bool.pref_enableMQTTService_def)) return
        val brokerIP = Preferences.getString(R.string.pref_mqttBrokerIP_key, R.string.pref_mqttBrokerIP_def)
        val topics = (baseTopics + printers.map { printerTopicFormat.format(it.preference.name) }.toTypedArray() + queryConnection).run {
            Pair(this, IntArray(size) { 1 })
        }
        PaperCupPhoneAdapter.connect(
            this@PrintSpooler,
            brokerIP,
            PaperCupPhoneAdapter.generateClientId(),
            true,
            true,
            15,
            15,
            null,
            PaperCupPhone.Launcher.Will(
                printStationConnectionTopic,
                ConnectionState.DISCONNECTED.value,
                1,
                false
            ),
            topics.first,
            topics.second
        )
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: PaperCupPhone.Event.ConnectionStatus) {
        launch { onConnectionStatus(event) }
    }

    /**
     * POSTING runs on the poster's thread, which is acceptable because the handler only offers to
     * the conflated channel.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: Event.GetPrintersStatus) {
        requestPrintersStatus()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: Event.RestartPrinter) {
        launch { MessageEventWorker(this@PrintSpooler, event)() }
    }

    /**
     * A null name covers every printer; a name matching none does nothing. knownPrintJobs is read
     * before the fetch and merged with the printer's jobs afterwards, so a job the printer took on
     * while the request was in flight is not created twice.
     */
    internal suspend fun fetchIncompletePrintJobs(printerName: String? = null) {
        (if (printerName == null) printers else printers.filter { it.preference.name == printerName }.toTypedArray())
            .forEach { each ->
                val knownPrintJobs = each.printJobs
                // retries until the print requests of this printer are fetched
                while (true) {
                    // Elvis chain: an exception or null body becomes null, run waits 3 seconds and
                    // yields null, and continue retries; the loop only leaves through break after
                    // a successful fetch.
                    val printRequests: PrintRequests = (try {
                        ApiClient.service.fetchPrintJobs(each.preference.name).body()
                    } catch (e: Exception) {
                        null
                    }) ?: run { delay(3000); null } ?: continue
                    (knownPrintJobs.toList() + each.printJobs.toList()).toTypedArray().also { printJobs ->
                        for (printRequest in printRequests.requests) {
                            if (printJobs.contains(printRequest.id)) {
                                continue //printJob already handled.
                            } else {
                                Logger.d("Printer@${each.preference.name} found a PrintJob@${printRequest.id} was not handled.")
                                // A request that this printer's content can't render
                                // (NotImplementedError) is skipped, not thrown on.
                                try {
                                    // A request without maxOfRetry is passed on as -1.
                                    each.createPrintJob(
                                        id = printRequest.id,
                                        raw = Resources.createPrintJob(App.context, each.preference.brand, each.preference.model, printRequest),
                                        maxOfRetry = printRequest.maxOfRetry ?: -1
                                    )
                                } catch (e: Throwable) {
                                    Logger.e(e, "PrintJob@${printRequest.id} can't be printed on printer@${each.preference.name}")
                                }
                            }
                        }
                    }
                    break
                }
            }
    }

    /**
     * A null parse result returns early, leaving printers unchanged and skipping the status post;
     * a parse exception is logged, also keeps the old array, but still posts status.
     */
    internal fun initPrinters() {
        try {
            val preferencePrinters = MoshiAdapters.preferencePrinters.fromJson(
                Preferences.getString(R.string.pref_printers_key, R.string.pref_printers_def)
            ) ?: return
            preferencePrinters.also { preferencePrinters ->
                printers = preferencePrinters.map { printer ->
                    applicationContext.let { context ->
                        when (printer.brand) {
                            PreferencePrinter.Brand.EPSON -> EpsonPrinter(context, printer, this)
                            PreferencePrinter.Brand.STAR -> StarPrinter(context, printer, this)
                            PreferencePrinter.Brand.SUNMI -> SunmiPrinter(context, printer, this)
                            PreferencePrinter.Brand.NEXGO -> NexgoN5Printer(context, printer, this)
                            PreferencePrinter.Brand.ECLINE -> ECLinePrinter(context, printer, this)
                        }
                    }
                }.toTypedArray()
            }
        } catch (e: Exception) {
            Logger.e(e, "the stored printers could not be read")
        }
        // Posted on the IO dispatcher so the status upload stays off the caller's thread.
        launch(Dispatchers.IO) { postPrintersStatus() }
    }

    /**
     * State changes are logged on LOG_DISPATCHER outside the service scope and then trigger one
     * conflated status refresh.
     */
    override fun onStateChanged(printer: String, state: Int, printJobs: Array<String>) {
        GlobalScope.launch(LOG_DISPATCHER) { PrinterStateLogger(printer, state, printJobs)() }
        requestPrintersStatus()
    }
}
