/*
 * Optional gets a nullable view through value, and the map, filter, flatMap, ifPresent, orElse and
 * asIterable helpers build on it, so only a Some gives a non-null result and anything else acts as
 * empty.
 */
package com.ralvato.extensions

val <T : Any> Optional<T>.value: T?
    get() = when(this) {
        is Some -> this.value
        else -> null
    }

fun <T : Any> Optional<out T>.ifPresent(consumer: (T) -> Unit) {
    this.value?.let {
        consumer.invoke(it)
    }
}

/**
 * The mapper runs only on a present value, and its result is wrapped in a new Some.
 */
fun <T : Any, U : Any> Optional<out T>.map(mapper: (T) -> U): Optional<U> {
    return this.value?.run {
        Some(mapper.invoke(this))
    } ?: None
}

fun <T : Any, U : Any> Optional<out T>.flatMap(mapper: (T) -> Optional<U>): Optional<U> {
    return this.value?.let {
        mapper.invoke(it)
    } ?: None
}

/**
 * Gives back the receiver itself when the predicate holds, otherwise None.
 */
fun <T : Any> Optional<out T>.filter(predicate: (T) -> Boolean): Optional<T> {
    return this.value?.run {
        if (predicate.invoke(this)) { this } else { null }
    }?.let {
        this
    } ?: None
}

fun <T : Any> Optional<out T>.asIterable(): Iterable<T> {
    return listOfNotNull(value)
}

fun <T : Any> T?.asOptional(): Optional<T> {
    return this?.run {
        Some(this)
    } ?: None
}

/**
 * other is called only when no value is present.
 */
fun <T : Any> Optional<out T>.orElse(other: () -> T): T {
    return value ?: other()
}
