/*
 * Handles long presses on MainActivity views in one of two modes fixed at construction: mode 0
 * shows an information dialog, and any other mode resets the stored purchase flag and redraws the
 * activity.
 */
package app.handlers;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import app.license.LicenseManager;

import com.kyeo.pureview.MainActivity;
import com.kyeo.pureview.R;

public final class LongClickHandler implements android.view.View.OnLongClickListener {
    public final int mode;
    public final MainActivity activity;

    public LongClickHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                // The name resource is formatted into the message string; the OK button has no
                // listener, so it only dismisses the dialog.
                new AlertDialog.Builder(mainActivity).setTitle(R.string.about_wechat_longpress_title).setMessage(mainActivity.getString(R.string.about_wechat_longpress_msg, mainActivity.getString(R.string.about_wechat_name))).setPositiveButton(android.R.string.ok, null).show();
                return true;
            default:
                SharedPreferences sharedPreferences = LicenseManager.prefs;
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so a following read of these preferences sees false.
                sharedPreferences.edit().putBoolean("purchased", false).apply();
                mainActivity.refreshLicense();
                mainActivity.refreshViews();
                Toast.makeText(mainActivity, R.string.reset_done, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press so no click is delivered for it.
                return true;
        }
    }
}
