package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ralvato.appextensions.App;
import com.fenletor.printstation.PrintStation;
import com.fenletor.printstation.R;
import com.fenletor.printstation.scene.settings.SettingsActivity;

/**
 * The id picks the action for a SettingsActivity. Any other id throws NullPointerException.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int id;
    public final Object activity;

    public SettingsClickListener(int id, Object activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.id;
        if (i == 0) {
            ((SettingsActivity) this.activity).dispatchKeyEvent(new KeyEvent(0, 4));
            ((SettingsActivity) this.activity).dispatchKeyEvent(new KeyEvent(1, 4));
        } else if (i == 1) {
            // The short toast (duration 0) is queued before the restart call.
            Toast.makeText(App.getContext(), ((SettingsActivity) this.activity).getString(R.string.pref_restarting_service), 0).show();
            PrintStation.Companion.restartPrintSpooler();
        } else if (i == 2) {
            ((SettingsActivity) this.activity).finishAffinity();
        } else {
            throw null;
        }
    }
}
