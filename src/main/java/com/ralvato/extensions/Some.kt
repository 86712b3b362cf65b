/*
 * Gives Optional a present case that holds a non-null value and one empty case.
 */
package com.ralvato.extensions

data class Some<out T : Any>(val value: T) : Optional<T>() {
    override val isPresent get() = true
}

object None : Optional<Nothing>() {
    override val isPresent get() = false
}
