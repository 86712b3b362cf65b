package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.adminpanel.AdminPanelFragment;
import app.adminpanel.DialogDismissClickListener;
import app.util.DialogUtils;

import com.fenletor.printstation.R;
import com.fenletor.printstation.scene.settings.SettingsActivity;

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
            Context context = ((AdminPanelFragment) this.target).n();
            // With no context available, nothing is shown and the click does nothing.
            if (context != null) {
                DialogUtils.DialogBuilder dialogBuilder = DialogUtils.defaultBuilder;
                c.e.b.h_2.a((Object) context, "context");
                DialogUtils.DialogBuilder.show(dialogBuilder, context, context.getString(R.string.dialog_restart_title), context.getString(R.string.dialog_all_restart_message), true, false, DialogDismissClickListener.instance, true, null, 128);
                return;
            }
            return;
        } else if (i == 1) {
            ((AdminPanelFragment) this.target).a(new Intent(((AdminPanelFragment) this.target).g(), SettingsActivity.class));
        } else {
            throw null;
        }
    }
}
