/*
 * Holds one lifecycle state, which must be assigned before it is read.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle

class LifecycleStateHolder {
    lateinit var state: Lifecycle.State
}
