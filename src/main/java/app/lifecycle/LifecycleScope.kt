package app.lifecycle

import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

fun LifecycleOwner.lifecycleScope(): LifecycleScopeBase {
    val lifecycle = this.lifecycle
    // Reuse the scope stored in the lifecycle, or create and register a new one
    while (true) {
        val existing = lifecycle.internalScopeRef.get() as LifecycleCoroutineScopeImpl?
        if (existing != null) {
            return existing
        }
        val scope = LifecycleCoroutineScopeImpl(
            lifecycle,
            SupervisorJob() + Dispatchers.Main.immediate
        )
        if (lifecycle.internalScopeRef.compareAndSet(null, scope)) {
            scope.register()
            return scope
        }
        // someone else set the internal scope before us, so read it again
    }
}
