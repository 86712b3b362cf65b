package unnamed;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ViewIds;
import app.printer.settings.PrinterDialog;

import java.lang.ref.WeakReference;

/**
 * The id picks the action, and the target's type depends on it. Id 0 expects a PrinterDialog and
 * id 1 a WeakReference to one. Any other id throws NullPointerException.
 */
public final class PrinterDialogUpdater implements Runnable {
    public final int id;
    public final Object target;

    public PrinterDialogUpdater(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                // Switches the dialog into discovery mode. The title, progress bar and list become
                // VISIBLE (0) and the test-print button becomes GONE (8).
                TextView textView = (TextView) ((PrinterDialog) this.target).findCachedView(ViewIds.textView_printerDialog_discovered_printers_title);
                c.e.b.h_2.a((Object) textView, "textView_printerDialog_discovered_printers_title");
                textView.setVisibility(0);
                ProgressBar progressBar = (ProgressBar) ((PrinterDialog) this.target).findCachedView(ViewIds.progressBar_printerDialog_discovery);
                c.e.b.h_2.a((Object) progressBar, "progressBar_printerDialog_discovery");
                progressBar.setVisibility(0);
                ViewGroup recyclerView = (RecyclerView) ((PrinterDialog) this.target).findCachedView(ViewIds.recyclerView_discovered_printers);
                c.e.b.h_2.a((Object) recyclerView, "recyclerView_discovered_printers");
                recyclerView.setVisibility(0);
                Button button = (Button) ((PrinterDialog) this.target).findCachedView(ViewIds.button_printerDialog_testPrint);
                c.e.b.h_2.a((Object) button, "button_printerDialog_testPrint");
                button.setVisibility(8);
                return;
            case 1:
                // A weak reference does not keep the dialog alive. If it has been collected by the
                // time this runs, the search is skipped.
                PrinterDialog printerDialog = (PrinterDialog) ((WeakReference) this.target).get();
                if (printerDialog != null) {
                    c.e.b.h_2.a((Object) printerDialog, "dialogWeakReference.get() ?: return@post");
                    PrinterDialog.runNetworkSearch(printerDialog);
                    return;
                }
                return;
            default:
                throw null;
        }
    }
}
