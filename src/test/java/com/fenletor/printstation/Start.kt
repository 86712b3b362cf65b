package com.fenletor.printstation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import androidx.preference.PreferenceManager
import com.fenletor.printstation.scene.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test; see README): launches the app under Robolectric as its host, runs it for
 * -Dseconds=N seconds so that jobs can come in, then writes target/screen.png. -Dprinters=FILE gives the
 * printers (a printers_config.json) the device is set up with; the built-in printers print to target/printouts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("printers")?.let {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_printers_key), File(it).readText()).commit()
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_deviceOutputFolder_key), File("target/printouts").absolutePath).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = Host(activity.application)
        host.runUntil(1000L * (System.getProperty("seconds") ?: "10").toLong())
        val view = activity.window.decorView
        view.measure(MeasureSpec.makeMeasureSpec(1024, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        view.layout(0, 0, 1024, 600)
        val bitmap = Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        host.stop()
    }
}
