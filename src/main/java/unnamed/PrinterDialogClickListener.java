package unnamed;

import a.l.a.C;
import a.l.a.ca;
import a.l.a.ra;
import a.l.a.t;

import android.view.View;

import app.printer.settings.PrinterDialog;
import app.printer.settings.PrinterSettingsDialog;

import java.lang.ref.WeakReference;

/**
 * Id 0 expects a PrinterSettingsDialog. Ids 1 and 2 expect a WeakReference to one. Any other id
 * throws NullPointerException.
 */
public final class PrinterDialogClickListener implements View.OnClickListener {
    public final int id;
    public final Object target;

    public PrinterDialogClickListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int i = this.id;
        if (i == 0) {
            PrinterSettingsDialog printerSettingsDialog = (PrinterSettingsDialog) this.target;
            // Without a context, no dialog is replaced or shown.
            if (printerSettingsDialog.n() != null) {
                t printerDialog = PrinterSettingsDialog.getPrinterDialog((PrinterSettingsDialog) this.target);
                if (printerDialog != null) {
                    // The current dialog gets ya() before it is replaced, so the old instance is
                    // handled before the new one is stored.
                    printerDialog.ya();
                }
                PrinterSettingsDialog printerSettingsDialog2 = (PrinterSettingsDialog) this.target;
                PrinterSettingsDialog.setPrinterDialog(printerSettingsDialog2, PrinterDialog.companion.newInstance(printerSettingsDialog2, null, null));
                C activity = ((PrinterSettingsDialog) this.target).g();
                // If the activity or its fragment manager is null, the new dialog is stored but
                // never shown.
                if (activity != null) {
                    ca fragmentManager = activity.j();
                    if (fragmentManager != null) {
                        ra transaction = new a.l.a.a_2(fragmentManager);
                        transaction.f = 4099;
                        t printerDialog2 = PrinterSettingsDialog.getPrinterDialog((PrinterSettingsDialog) this.target);
                        if (printerDialog2 != null) {
                            printerDialog2.a(transaction, "PrinterSettingsDialog");
                        }
                    }
                }
            }
        } else if (i == 1) {
            // Loads or saves config only while the dialog is still reachable. Once it has been
            // collected, the click does nothing.
            PrinterSettingsDialog printerSettingsDialog3 = (PrinterSettingsDialog) ((WeakReference) this.target).get();
            if (printerSettingsDialog3 != null) {
                PrinterSettingsDialog.loadConfigOf(printerSettingsDialog3);
            }
        } else if (i == 2) {
            PrinterSettingsDialog printerSettingsDialog4 = (PrinterSettingsDialog) ((WeakReference) this.target).get();
            if (printerSettingsDialog4 != null) {
                PrinterSettingsDialog.saveConfigOf(printerSettingsDialog4);
            }
        } else {
            throw null;
        }
    }
}
