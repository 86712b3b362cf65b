package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.adminpanel.AdminPanelFragment;
import app.adminpanel.DialogDismissClickListener;

import com.fenletor.printstation.R;
import com.fenletor.printstation.scene.settings.SettingsActivity;
import com.fenletor.printstation.utils.Utils;

/**
 * Id 0 expects an AdminPanelFragment and opens a restart dialog. Id 1 opens SettingsActivity. Any
 * other id throws NullPointerException.
 */
public final class RestartClickListener implements View.OnClickListener {
    public final int id;
    public final Object target;

    public RestartClickListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int i = this.id;
        if (i == 0) {
            Context context = ((AdminPanelFragment) this.target).getContext();
            // With no context available, nothing is shown and the click does nothing.
            if (context != null) {
                Utils.Companion.showDialog(context, context.getString(R.string.dialog_restart_title), context.getString(R.string.dialog_all_restart_message), true, false, DialogDismissClickListener.INSTANCE, true, null);
                return;
            }
            return;
        } else if (i == 1) {
            ((AdminPanelFragment) this.target).startActivity(new Intent(((AdminPanelFragment) this.target).getActivity(), SettingsActivity.class));
        } else {
            throw null;
        }
    }
}
