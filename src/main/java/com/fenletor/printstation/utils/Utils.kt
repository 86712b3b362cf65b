package com.fenletor.printstation.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.fenletor.printstation.R

class Utils {
    companion object {
        /**
         * Show dialog for user to read a warning/message
         *
         * @param dialogTitle           An [Int] of res id or a [String] of title
         * @param dialogMessage         An [Int] of res id or a [String] of message
         * @param dialogPositiveButtonText  An [Int] of res id or a [String] of the positive button
         * @param cancellable           A [Boolean] of whether dialog can be dismissed by user
         * @param onClickListener       A callback for positive button's onClick
         * @param dialogNegativeButtonText  An [Int] of res id, a [String] of the negative button/dismiss button, or `true` for the default text
         * @param cancelListener        A callback for negative button's onClick
         */
        fun showDialog(context: Context, dialogTitle: Any?, dialogMessage: Any?,
                       dialogPositiveButtonText: Any? = null, cancellable: Boolean = false,
                       onClickListener: DialogInterface.OnClickListener? = null,
                       dialogNegativeButtonText: Any? = null,
                       cancelListener: DialogInterface.OnClickListener? = null): AlertDialog? {
            // Any failure while building or showing the dialog is only printed, and the method
            // returns null, so callers must handle a null dialog.
            try {
                val alertDialog: AlertDialog?
                val dialogBuilder = AlertDialog.Builder(context)
                        .setCancelable(cancellable)

                // Always apply positive button
                when {
                    // An Int is read as a string resource id; an unknown id throws and so ends in
                    // null.
                    dialogPositiveButtonText is Int -> dialogBuilder.setPositiveButton(dialogPositiveButtonText, onClickListener)
                    dialogPositiveButtonText is String -> {
                        when {
                            // Blank text falls back to the default label, so a positive button is
                            // always added.
                            dialogPositiveButtonText.isNotBlank() -> dialogBuilder.setPositiveButton(dialogPositiveButtonText, onClickListener)
                            else -> dialogBuilder.setPositiveButton(context.getString(R.string.dialog_all_restart_ok), onClickListener)
                        }
                    }
                    else -> // Default button text is the same as restart confirm dialog
                        dialogBuilder.setPositiveButton(context.getString(R.string.dialog_all_restart_ok), onClickListener)
                }

                // Apply negative button if specified
                when {
                    // With null, blank text, false or any other type, no negative button is added
                    // at all.
                    dialogNegativeButtonText is Int -> dialogBuilder.setNegativeButton(dialogNegativeButtonText, cancelListener)
                    dialogNegativeButtonText is String -> {
                        when {
                            dialogNegativeButtonText.isNotBlank() -> dialogBuilder.setNegativeButton(dialogNegativeButtonText, cancelListener)
                        }
                    }
                    dialogNegativeButtonText is Boolean -> {
                        when {
                            // Default button text is the same as restart confirm dialog
                            dialogNegativeButtonText -> dialogBuilder.setNegativeButton(context.getString(R.string.dialog_all_restart_cancel), cancelListener)
                        }
                    }
                }

                // Apply title if specified
                when {
                    // A null or other-typed title or message is left unset rather than shown as
                    // text.
                    dialogTitle is Int -> dialogBuilder.setTitle(dialogTitle)
                    dialogTitle is String -> dialogBuilder.setTitle(dialogTitle)
                }

                // Apply message if specified
                when {
                    dialogMessage is Int -> dialogBuilder.setMessage(dialogMessage)
                    dialogMessage is String -> dialogBuilder.setMessage(dialogMessage)
                }

                // Showing happens inside the try, so a context that can no longer host a window
                // also yields null.
                alertDialog = dialogBuilder.create()
                alertDialog.show()
                return alertDialog
            } catch (error: Exception) {
                error.printStackTrace()
            }
            return null
        }
    }
}
