/*
 * Handles clicks on admin panel entries. Each listener is bound to a fixed id and to the fragment
 * it acts through, and the id chooses between asking to restart everything and opening settings.
 */
package app.adminpanel;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenletor.printstation.R;
import com.fenletor.printstation.scene.settings.SettingsActivity;
import com.fenletor.printstation.utils.Utils;

/**
 * Id 0 opens the restart-all dialog. Id 1 opens SettingsActivity. Any other id throws
 * NullPointerException.
 */
public final class AdminPanelClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor; onClick branches on it on every click.
     */
    public final int id;
    public final AdminPanelFragment fragment;

    public AdminPanelClickListener(int id, AdminPanelFragment fragment) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (this.id == 0) {
            Context context = this.fragment.getContext();
            // With no context available, nothing is shown and the click does nothing.
            if (context != null) {
                // The confirmation goes to RestartAllDialogListener, which restarts the print
                // spooler and then dismisses the dialog.
                Utils.Companion.showDialog(context, context.getString(R.string.dialog_restart_title), context.getString(R.string.dialog_all_restart_message), true, false, RestartAllDialogListener.INSTANCE, true, null);
                return;
            }
            return;
        } else if (this.id == 1) {
            // Started from the fragment, with its host activity as the intent's context.
            this.fragment.startActivity(new Intent(this.fragment.getActivity(), SettingsActivity.class));
        } else {
            throw null;
        }
    }
}
