package app.printer.settings

import androidx.recyclerview.widget.RecyclerView
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReloadPrintersCoroutine(
    val fragment: SettingFragment,
    val printers: ArrayList<PreferencePrinter>
) {

    suspend fun run() {
        // The diff runs on Dispatchers.Default and reads the old data set, so it must finish
        // before the assignment below replaces it.
        val diffResult = withContext(Dispatchers.Default) {
            ReloadPrintersResultCoroutine(this@ReloadPrintersCoroutine).run()
        }
        // The data set is swapped only while the fragment has its list view, but the diff result is
        // dispatched either way.
        if (fragment.view?.findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list) != null) {
            fragment.printerSettingAdapter.dataSet = printers
        }
        diffResult.dispatchUpdatesTo(fragment.printerSettingAdapter)
        fragment.printerSettingAdapter.notifyDataSetChanged()
    }


}
