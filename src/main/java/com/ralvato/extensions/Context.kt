/*
 * Adds two system helpers: one checks whether a service class is running, and one sets an exact
 * alarm that picks its call by API level.
 */
package com.ralvato.extensions

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Matches by class name against getRunningServices, which is deprecated; on newer Android it lists
 * only the caller's own services.
 */
@Suppress("DEPRECATION")
fun Context.isServiceRunning(serviceClass: Class<*>): Boolean =
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
                .any { it.service.className == serviceClass.name }

/** An exact alarm that also fires while the device idles. */
fun AlarmManager.setAlarm(type: Int, triggerAtMillis: Long, operation: PendingIntent) {
    // setExactAndAllowWhileIdle only exists from Marshmallow on; older devices have no idle mode
    // and use setExact.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setExactAndAllowWhileIdle(type, triggerAtMillis, operation)
    } else {
        setExact(type, triggerAtMillis, operation)
    }
}
