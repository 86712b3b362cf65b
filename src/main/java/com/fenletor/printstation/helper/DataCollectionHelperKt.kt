/*
 * Gson helpers that take the target type from the call's type argument.
 */
@file:JvmName("DataCollectionHelperKt")

package com.fenletor.printstation.helper

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * The anonymous TypeToken keeps generic arguments, so List types deserialize properly.
 */
inline fun <reified T> Gson.fromJson(json: JsonObject) = fromJson<T>(json, object: TypeToken<T>(){}.type)
inline fun <reified T> Gson.fromJson(json: JsonArray) = fromJson<T>(json, object: TypeToken<T>(){}.type)
