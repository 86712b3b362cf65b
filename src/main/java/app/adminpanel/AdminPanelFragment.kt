/*
 * Shows printer status cards in a wrapping flexbox grid and forwards restart requests. On start it
 * subscribes to EventBus and requests printer states. Each incoming array goes into a conflated
 * channel, which a per-view coroutine reads. That coroutine diffs the array against the adapter's
 * data off the main thread, then applies the result on the main thread. Item widths are resynced
 * once the list has been laid out.
 */
package app.adminpanel

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.ralvato.extensions.redraw
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.service.PrintSpooler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext

class AdminPanelFragment : Fragment(), AdminPanelAdapter.PrinterRestartListener, CoroutineScope {

    /**
     * Main-dispatcher scope backing this fragment's CoroutineScope; it is cancelled in onDestroy,
     * so it outlives individual views.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the channel also stops any collector still iterating it.
        printerChannel.cancel()
        scope.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // Requested only after registering, so this subscriber is already listening when states
        // are sent.
        EventBus.getDefault().post(PrintSpooler.Event.GetPrintersStatus)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on an EventBus background thread; the conflated channel keeps just the newest array, so
     * a burst of events during a diff collapses to one update.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: PrintSpooler.Event.PrintersState) {
        printerChannel.offer(event.printers)
    }

    /**
     * Copies the laid-out RecyclerView width into the adapter so item widths are recomputed, then
     * redraws; does nothing once the view is gone.
     */
    fun updateRecyclerLayout() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerview_admin_panel) ?: return
        adminPanelAdapter.apply {
            recyclerViewWidth = recyclerView.width
            viewHolderWidth = calculateViewHolderWidth()
            refreshLayoutParams()
        }
        recyclerView.redraw()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_panel, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // One collector per view: it ends with the view, and a new view starts its own.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // The diff compares against the adapter's current dataSource with move detection on,
            // and runs on Dispatchers.Default.
            for (viewModels in printerChannel) {
                val diffResult = DiffUtil.calculateDiff(
                    AdminPanelDiffCallback(
                        adminPanelAdapter.dataSource,
                        viewModels
                    ), true
                )
                // lifecycleScope uses the main dispatcher, where adapter data and notifications
                // are changed.
                val job = viewLifecycleOwner.lifecycleScope.launch {
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerview_admin_panel)
                    if (adminPanelAdapter.dataSource.isEmpty()) {
                        // No need to animate updates if there's no previous data
                        adminPanelAdapter.dataSource = viewModels
                        adminPanelAdapter.refreshLayoutParams()
                        recyclerView?.scrollTo(0, 0)
                        adminPanelAdapter.notifyDataSetChanged()
                    } else {
                        // dataSource is swapped before dispatching so the notified positions refer
                        // to the new list.
                        adminPanelAdapter.dataSource = viewModels
                        adminPanelAdapter.refreshLayoutParams()
                        diffResult.dispatchUpdatesTo(adminPanelAdapter)
                    }
                }
                // Waiting here keeps the next diff from reading dataSource before this update
                // replaces it, which would diff against a stale list.
                job.join()
            }
        }
    }

    /**
     * Holds at most one pending array; a newer send replaces an unread one.
     */
    private val printerChannel = Channel<Array<PrinterViewModel>>(Channel.CONFLATED)

    private lateinit var flexboxLayoutManager: FlexboxLayoutManager
    private lateinit var adminPanelAdapter: AdminPanelAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val fragmentRef = WeakReference<AdminPanelFragment>(this)
        // AdminPanelClickListener gets code 0 here and 1 for the settings button below.
        requireView().findViewById<Button>(R.id.button_admin_panel_all_printer_restart)
            .setOnClickListener(AdminPanelClickListener(0, this))
        flexboxLayoutManager = FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.FLEX_START
        }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerview_admin_panel)
        recyclerView.layoutManager = flexboxLayoutManager

        context?.let { ctx ->
            val columns = if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) 2 else 4
            // The width read here is normally 0 because no layout pass has run yet;
            // FragmentRefreshTask supplies the real width later.
            adminPanelAdapter = AdminPanelAdapter(ctx, emptyArray(), requireView().findViewById<RecyclerView>(R.id.recyclerview_admin_panel)!!.width, columns, this)
            recyclerView.adapter = adminPanelAdapter
        }
        recyclerView.setHasFixedSize(false)
        // Posted so it runs after layout, when the width is known; the weak reference lets the
        // fragment be collected first.
        recyclerView.post(FragmentRefreshTask(fragmentRef))
        requireView().findViewById<Button>(R.id.button_admin_panel_setting).setOnClickListener(AdminPanelClickListener(1, this))
    }
    /**
     * Sends one printer's restart request from the adapter to the spooler over EventBus.
     */
    override fun onRestartRequested(name: String, brand: PreferencePrinter.Brand) {
        EventBus.getDefault().post(PrintSpooler.Event.RestartPrinter(name, brand))
    }
}
