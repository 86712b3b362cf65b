package com.ralvato.appextensions

import android.content.SharedPreferences
import androidx.annotation.BoolRes
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager

/**
 * The app's default shared preferences, read by resource ids: a key string and its default.
 */
object Preferences {
    fun get(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.context)

    fun getString(@StringRes key: Int, @StringRes def: Int): String =
            get().getString(App.context.getString(key), null) ?: App.context.getString(def)

    fun getBoolean(@StringRes key: Int, @BoolRes def: Int): Boolean =
            get().getBoolean(App.context.getString(key), App.context.resources.getBoolean(def))
}
