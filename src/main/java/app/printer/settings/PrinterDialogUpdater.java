/*
 * Runs one of two UI actions on a PrinterDialog as a Runnable, chosen by id. Id 0 holds the dialog
 * directly and switches its cached views into the discovery layout. Id 1 holds a WeakReference and
 * starts a network search only while the dialog is still reachable.
 */
package app.printer.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletor.printstation.R;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class PrinterDialogUpdater implements Runnable {
    /**
     * Chooses the branch in run: 0 expects target to be a PrinterDialog, 1 a WeakReference to one,
     * and any other value throws.
     */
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
                // VISIBLE and the test-print button becomes GONE.
                TextView textView = (TextView) ((PrinterDialog) this.target).findCachedView(R.id.textView_printerDialog_discovered_printers_title);
                // Each findCachedView result is checked for null before use, and the check names
                // the view in its failure message, so a layout missing one of these views fails
                // here rather than at setVisibility.
                Intrinsics.checkExpressionValueIsNotNull(textView, "textView_printerDialog_discovered_printers_title");
                textView.setVisibility(View.VISIBLE);
                ProgressBar progressBar = (ProgressBar) ((PrinterDialog) this.target).findCachedView(R.id.progressBar_printerDialog_discovery);
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar_printerDialog_discovery");
                progressBar.setVisibility(View.VISIBLE);
                ViewGroup recyclerView = (RecyclerView) ((PrinterDialog) this.target).findCachedView(R.id.recyclerView_discovered_printers);
                Intrinsics.checkExpressionValueIsNotNull(recyclerView, "recyclerView_discovered_printers");
                recyclerView.setVisibility(View.VISIBLE);
                Button button = (Button) ((PrinterDialog) this.target).findCachedView(R.id.button_printerDialog_testPrint);
                Intrinsics.checkExpressionValueIsNotNull(button, "button_printerDialog_testPrint");
                button.setVisibility(View.GONE);
                return;
            case 1:
                PrinterDialog printerDialog = (PrinterDialog) ((WeakReference) this.target).get();
                // A cleared reference makes run return without doing anything.
                if (printerDialog != null) {
                    Intrinsics.checkExpressionValueIsNotNull(printerDialog, "dialogWeakReference.get() ?: return@post");
                    PrinterDialog.runNetworkSearch(printerDialog);
                    return;
                }
                return;
            default:
                // throw null raises a NullPointerException for an unknown id.
                throw null;
        }
    }
}
