/*
 * Routes a settings-screen click to one of three actions chosen by the id fixed at construction:
 * sending a back press to the activity, announcing and restarting the print spooler, or closing
 * the activity's task.
 */
package com.fenletor.printstation.scene.settings;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ralvato.appextensions.App;
import com.fenletor.printstation.PrintStation;
import com.fenletor.printstation.R;

/**
 * The id picks the action for a SettingsActivity. Any other id throws NullPointerException.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int id;
    public final SettingsActivity activity;

    public SettingsClickListener(int id, SettingsActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (this.id == 0) {
            // Dispatching a down event followed by an up event forms one full back press, as a
            // hardware key would send.
            this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (this.id == 1) {
            // The short toast is queued before the restart call.
            Toast.makeText(App.getContext(), this.activity.getString(R.string.pref_restarting_service), Toast.LENGTH_SHORT).show();
            PrintStation.Companion.restartPrintSpooler();
        } else if (this.id == 2) {
            // Finishes this activity and those below it in the task that share its affinity.
            this.activity.finishAffinity();
        } else {
            throw null;
        }
    }
}
