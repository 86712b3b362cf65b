/*
 * Opens the settings screen with a fixed Android ID and checks its preferences fragment. It covers
 * the ID summary, a typed MQTT broker address reaching the stored preferences, and the back and
 * exit buttons finishing the activity.
 */
package com.fenletor.printstation.scene.settings

import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import app.printer.settings.PreferencesFragment
import com.fenletor.printstation.R
import com.ralvato.appextensions.App
import com.ralvato.appextensions.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun open(): PreferencesFragment {
        App.context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(App.context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // recreate destroys and rebuilds the activity, so the fragment found belongs to the
        // rebuilt activity.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().recreate().get()
        return activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferencesFragment
    }

    @Test fun showsAndroidId() {
        assertEquals("a1b2c3", open().findPreference<Preference>(App.context.getString(R.string.pref_androidId_key))!!.summary)
    }

    @Test fun typedBrokerAddressIsWhatTheServiceReads() {
        val fragment = open()
        fragment.findPreference<EditTextPreference>(App.context.getString(R.string.pref_mqttBrokerIP_key))!!.performClick()
        // The dialog fragment is added through a fragment transaction, which runs only once the
        // main looper is idled.
        ShadowLooper.idleMainLooper()
        val dialog = fragment.parentFragmentManager.fragments.filterIsInstance<PreferenceDialogFragmentCompat>().single()
        dialog.dialog!!.findViewById<EditText>(android.R.id.edit).setText("127.0.0.2")
        // onClick only records the positive button. PreferenceDialogFragmentCompat saves the value
        // when the dialog is dismissed, so dismiss and a looper idle must follow.
        dialog.onClick(dialog.dialog!!, android.content.DialogInterface.BUTTON_POSITIVE)
        dialog.dismiss()
        ShadowLooper.idleMainLooper()
        // Reading through Preferences rather than the fragment checks the stored value, not the
        // text in the field.
        assertEquals("127.0.0.2", Preferences.getString(R.string.pref_mqttBrokerIP_key, R.string.pref_mqttBrokerIP_def))
    }

    @Test fun backAndExitCloseTheScreen() {
        for (button in listOf(R.id.button_settings_back, R.id.button_settings_exit)) {
            // A fresh screen is opened for each button, because the previous one is already
            // finishing.
            val activity = open().requireActivity()
            activity.findViewById<View>(button).performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
