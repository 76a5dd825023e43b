/*
 * Shows the outcome of an activation attempt as a dialog on the given MainActivity when run, so a
 * result produced elsewhere can be handed over as a Runnable.
 */
package app.handlers;

import android.app.AlertDialog;

import com.kyeo.pureview.MainActivity;
import com.kyeo.pureview.R;

public final class ActivationResultRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean success;
    public final String message;

    public ActivationResultRunnable(MainActivity mainActivity, boolean success, String message) {
        this.activity = mainActivity;
        this.success = success;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        boolean success = this.success;
        String message = this.message;
        // The success flag chooses only the title; the message text is shown as given, and OK has
        // no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(mainActivity).setTitle(success ? R.string.activate_success : R.string.activate_failed).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
