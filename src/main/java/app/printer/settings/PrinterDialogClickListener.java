/*
 * Handles a click by dispatching on id: 0 replaces and shows the printer dialog of a
 * PrinterSettingsDialog, 1 loads its config and 2 saves it. For id 0 the target is the settings
 * dialog itself. For ids 1 and 2 it is a WeakReference to one, and the click does nothing once
 * that reference has been cleared. The new dialog is stored through setPrinterDialog and then read
 * back through getPrinterDialog for showing, so the setter must run before the show step.
 */
package app.printer.settings;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

public final class PrinterDialogClickListener implements View.OnClickListener {
    /**
     * Selects the action in onClick and fixes what target must hold: a PrinterSettingsDialog for
     * 0, or a WeakReference to one for 1 and 2.
     */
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
            // Without a context the click is ignored, and no dialog is dismissed or created.
            if (printerSettingsDialog.getContext() != null) {
                DialogFragment printerDialog = PrinterSettingsDialog.getPrinterDialog((PrinterSettingsDialog) this.target);
                if (printerDialog != null) {
                    // The current dialog is dismissed before it is replaced, so the old instance is
                    // handled before the new one is stored.
                    printerDialog.dismiss();
                }
                PrinterSettingsDialog printerSettingsDialog2 = (PrinterSettingsDialog) this.target;
                // Creates a new PrinterDialog with null second and third arguments and stores it;
                // this happens even when the activity check below then skips showing it.
                PrinterSettingsDialog.setPrinterDialog(printerSettingsDialog2, PrinterDialog.companion.newInstance(printerSettingsDialog2, null, null));
                FragmentActivity activity = ((PrinterSettingsDialog) this.target).getActivity();
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        DialogFragment printerDialog2 = PrinterSettingsDialog.getPrinterDialog((PrinterSettingsDialog) this.target);
                        if (printerDialog2 != null) {
                            // Shows the stored dialog within this fading transaction under the tag
                            // "PrinterSettingsDialog".
                            printerDialog2.show(transaction, "PrinterSettingsDialog");
                        }
                    }
                }
            }
        } else if (i == 1) {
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
            // Any other id reaches throw null, which raises a NullPointerException.
            throw null;
        }
    }
}
