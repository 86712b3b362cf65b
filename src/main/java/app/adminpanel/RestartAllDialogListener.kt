/*
 * Dialog handler that restarts the print spooler for whichever button was pressed, then dismisses
 * the dialog.
 */
package app.adminpanel

import android.content.DialogInterface
import com.fenletor.printstation.PrintStation

object RestartAllDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        PrintStation.restartPrintSpooler()
        dialog.dismiss()
    }

}
