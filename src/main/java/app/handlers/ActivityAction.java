/*
 * Wraps one of several MainActivity UI updates as a no-argument callback, choosing the update by
 * the integer kind fixed at construction. Kinds 0 to 3 assume the target is a MainActivity:
 * refresh license and views, show the connected state, show the disconnected state, or drop the
 * preview surface from the camera controller. Any other kind only reports the activity as fully
 * drawn.
 */
package app.handlers;

import android.view.View;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;

import app.usb.UvcPreviewController;
import app.databinding.ActivityMainBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.kyeo.pureview.MainActivity;
import com.kyeo.pureview.R;

public final class ActivityAction implements Function0<Object> {
    /**
     * Selects the branch in invoke; values 0 to 3 pick the MainActivity actions and every other
     * value falls through to the default branch.
     */
    public final int kind;
    public final ComponentActivity target;

    public ActivityAction(ComponentActivity componentActivity, int kind) {
        this.kind = kind;
        this.target = componentActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        ComponentActivity componentActivity = this.target;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) componentActivity;
                mainActivity.refreshLicense();
                mainActivity.refreshViews();
                return Unit.INSTANCE;
            case 1:
                MainActivity mainActivity2 = (MainActivity) componentActivity;
                String string = mainActivity2.getString(R.string.status_connected);
                mainActivity2.showStatus(string, false);
                ActivityMainBinding activityMainBinding = mainActivity2.binding;
                // GONE removes the no-camera hint from the layout while
                // connected.
                activityMainBinding.disconnectedHint.setVisibility(View.GONE);
                // Keep the screen on while a camera is connected
                mainActivity2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return Unit.INSTANCE;
            case 2:
                MainActivity mainActivity3 = (MainActivity) componentActivity;
                String string2 = mainActivity3.getString(R.string.status_disconnected);
                mainActivity3.showStatus(string2, true);
                ActivityMainBinding activityMainBinding2 = mainActivity3.binding;
                activityMainBinding2.disconnectedHint.setVisibility(View.VISIBLE);
                // Clears the same flag the connected branch adds, so the screen may sleep again
                // once the camera is gone; the hint was made visible just before.
                mainActivity3.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return Unit.INSTANCE;
            case 3:
                UvcPreviewController uvcPreviewController = ((MainActivity) componentActivity).cameraManager;
                // Nulling the surface undoes SurfaceHandler kind 1, which stores the surface and
                // may start a preview with it.
                uvcPreviewController.previewSurface = null;
                return Unit.INSTANCE;
            default:
                // Unlike the other branches this needs no MainActivity cast and returns null
                // instead of Unit.INSTANCE.
                componentActivity.reportFullyDrawn();
                return null;
        }
    }
}
