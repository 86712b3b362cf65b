package app.lifecycle

import kotlinx.coroutines.CoroutineScope

/** Base type of the scope returned by the [lifecycleScope] function */
abstract class LifecycleScopeBase : CoroutineScope
