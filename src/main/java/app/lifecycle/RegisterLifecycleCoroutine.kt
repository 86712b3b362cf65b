/*
 * Implements by hand a two-argument suspend lambda that, when run with a CoroutineScope, registers
 * the given lifecycle scope as an observer of its lifecycle, or cancels the receiving scope if
 * that lifecycle is already destroyed. create makes a fresh copy bound to the receiver, invoke
 * runs that copy at once, and invokeSuspend does the work without suspending.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class RegisterLifecycleCoroutine(
    private val lifecycleScope: LifecycleCoroutineScopeImpl,
    completion: Continuation<Unit>?
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    private lateinit var scope: CoroutineScope

    private var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val coroutine = RegisterLifecycleCoroutine(
            lifecycleScope = lifecycleScope,
            completion = completion as Continuation<Unit>?
        )
        coroutine.scope = value as CoroutineScope
        return coroutine
    }

    override fun invoke(value: CoroutineScope, completion: Continuation<Unit>): Any? {
        return (create(value, completion) as RegisterLifecycleCoroutine)
            .invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()

        // Observe the lifecycle unless it is already destroyed
        if (lifecycleScope.lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
            // DESTROYED is the only state ordered below INITIALIZED, so this branch is taken for
            // every other state.
            lifecycleScope.lifecycle.addObserver(lifecycleScope)
        } else {
            scope.coroutineContext.cancel()
        }

        return Unit
    }
}
