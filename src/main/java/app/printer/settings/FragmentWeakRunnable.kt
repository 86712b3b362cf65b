/*
 * Calls applyAdapterOf on the dialog only while the weak reference still holds it.
 */
package app.printer.settings

import java.lang.ref.WeakReference

class FragmentWeakRunnable(
        private val fragmentRef: WeakReference<PrinterSettingsDialog>
) : Runnable {

    override fun run() {
        fragmentRef.get()?.applyAdapterOf()
    }

}
