package com.ralvato.deviceextensions

import android.annotation.SuppressLint
import android.provider.Settings
import com.ralvato.appextensions.App

object Device {
    val androidId: String
        @SuppressLint("HardwareIds")
        get() = Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** True when `su` runs a command, i.e. the user granted root to the app. */
    fun isRootAccessGiven(): Boolean = try {
        Runtime.getRuntime().exec(arrayOf("su", "-c", "id")).waitFor() == 0
    } catch (e: Exception) {
        false
    }

    /** Reboots the device; needs root. */
    fun restart() {
        Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
    }
}
