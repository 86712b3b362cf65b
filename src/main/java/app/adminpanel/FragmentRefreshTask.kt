/*
 * Runnable that refreshes the fragment's list layout, doing nothing if the fragment was already
 * collected.
 */
package app.adminpanel

import java.lang.ref.WeakReference

class FragmentRefreshTask(private val fragmentRef: WeakReference<AdminPanelFragment>): Runnable {

    override fun run() {
        fragmentRef.get()?.let {
            it.updateRecyclerLayout()
        }
    }
}
