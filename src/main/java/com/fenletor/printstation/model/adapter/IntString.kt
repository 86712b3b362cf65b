/*
 * Moshi JSON qualifier, kept at runtime so Moshi can match it to an adapter.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IntString
