/*
 * Shows a preference screen inflated from a resource id passed through create(). Each time it
 * resumes, it refreshes the summaries for the device id and the permission state. It also routes
 * taps on the printers and permissions entries. The shared-preference change listener is
 * registered in onResume and removed in onPause, so it is attached only while the fragment is
 * resumed.
 */
package app.printer.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.preference.Preference
import com.ralvato.appextensions.App
import com.ralvato.deviceextensions.Device
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.fenletor.printstation.R
import com.fenletor.printstation.scene.settings.PrintersSettingsActivity

class PreferencesFragment: PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only by create(), in the arguments, so that it survives the fragment being recreated.
     */
    private val preferencesResId get() = requireArguments().getInt("preferencesResId")

    /**
     * Inflates the resource stored in the arguments. If the fragment was made without create(),
     * requireArguments throws here.
     */
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(preferencesResId, rootKey)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Summaries are recomputed on every resume, so coming back from the permission prompt
        // shows the current grant state. Missing preferences are skipped.
        findPreference<Preference>(getString(R.string.pref_androidId_key))
            ?.also { preference ->
                preference.summary = Device.androidId
            }
        findPreference<Preference>(getString(R.string.pref_grantPermissions_key))
            ?.also { preference ->
                val messageId = when(App.isGrantedRequiredPermissions()) {
                    true -> R.string.permissions_granted
                    else -> R.string.permissions_isNotGranted
                }
                preference.summary = getString(messageId)
            }
        // Paired with the unregister in onPause, so this listener is never registered twice.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        when(preference?.key) {
            // Opens the printers screen. The click still falls through to the default handling at
            // the end.
            getString(R.string.pref_printers_key) ->
                activity?.startActivity(Intent(activity, PrintersSettingsActivity::class.java))
            getString(R.string.pref_grantPermissions_key) -> {
                // Asks only when a required permission is missing. Nothing happens if the fragment
                // is detached from its activity.
                if (!App.isGrantedRequiredPermissions())
                    activity?.also {
                        ActivityCompat.requestPermissions(it, App.requiredPermissions, 1)
                    }
            }
        }

        return super.onPreferenceTreeClick(preference)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    companion object {

        /**
         * Use this instead of the bare constructor. Without the argument bundle, inflating the
         * preferences fails.
         */
        fun create(resId: Int): PreferencesFragment {
            val fragment = PreferencesFragment()
            fragment.arguments = Bundle().apply { putInt("preferencesResId", resId) }
            return fragment
        }
    }
}
