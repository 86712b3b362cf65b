/*
 * Shows a settings screen built from an XML preference resource chosen at creation, keeps two
 * summaries current and handles taps on two keyed entries. newInstance puts the resource id in the
 * arguments, where the getter reads it when preferences are created. Each resume refreshes the
 * summaries and then starts listening for preference changes, and each pause stops listening, so
 * registration stays paired with the visible lifecycle.
 */
package com.fenletor.printstation.scene.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.annotation.XmlRes
import androidx.core.app.ActivityCompat
import androidx.preference.Preference

import com.ralvato.appextensions.App
import com.ralvato.deviceextensions.Device
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.fenletor.printstation.R

class PreferencesFragment: PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only through newInstance, in the arguments, so that it survives the fragment being
     * recreated.
     */
    @get:XmlRes
    private val preferencesResId: Int get() = requireArguments().getInt("preferencesResId")

    companion object {
        // Writes under the same key the preferencesResId getter reads; a fragment built any other
        // way has no arguments, and requireArguments throws when preferences are created.
        public fun newInstance(@XmlRes preferencesResId: Int): PreferencesFragment {
            return PreferencesFragment()
                .apply { arguments = Bundle().apply { putInt("preferencesResId", preferencesResId) } }
        }
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(preferencesResId, rootKey)
    }

    override fun onResume() {
        super.onResume()

        reloadValues()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // placeholder empty implementation
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        // Keys are compared with string resources, so a preference matches only if its XML key
        // uses the same value; unmatched keys go straight to the superclass.
        when (preference?.key) {
            this.getString(R.string.pref_printers_key) -> {
                activity?.apply {
                    startActivity(Intent(this, PrintersSettingsActivity::class.java))
                }

            }

            this.getString(R.string.pref_grantPermissions_key) -> {
                // Requests the permission set only when some are missing, with request code 1; the
                // result goes to the host activity, and the summary updates on the next resume.
                if (!App.isGrantedRequiredPermissions()) {
                    activity?.also { activity ->
                        ActivityCompat.requestPermissions(
                            activity,
                            App.requiredPermissions,
                            1
                        )
                    }
                }
            }
        }

        // Both handled keys still fall through here, so the superclass sees every tap.
        return super.onPreferenceTreeClick(preference)
    }

    private fun reloadValues() {
        findPreference<Preference>(this.getString(R.string.pref_androidId_key))?.apply {
            summary = Device.androidId
        }

        findPreference<Preference>(this.getString(R.string.pref_grantPermissions_key))?.apply {
            val messageResId =
                if (App.isGrantedRequiredPermissions()) R.string.permissions_granted
                else R.string.permissions_isNotGranted

            summary = getString(messageResId)
        }
    }
}
