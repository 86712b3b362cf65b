package com.ralvato.appextensions

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The application context for code that has none at hand; the Application sets it when it attaches.
 */
@SuppressLint("StaticFieldLeak")
object App {
    @JvmStatic
    lateinit var context: Context

    /** What the app needs the user to grant: its folder on external storage. */
    val requiredPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun isGrantedRequiredPermissions() = requiredPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
