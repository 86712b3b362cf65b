package com.ralvato.extensions.coroutines

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

/**
 * A main-thread scope for a screen: observe it with the screen's lifecycle, and what it launched is
 * cancelled when the screen is destroyed.
 */
class UILifecycleScope : CoroutineScope, LifecycleObserver {
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() = job.cancelChildren()
}
