/*
 * Sealed base type whose isPresent reports whether a value is held.
 */
package com.ralvato.extensions

sealed class Optional<out T : Any> {
    abstract val isPresent: Boolean
}
