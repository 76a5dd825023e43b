/*
 * Toggles pause for the camera preview on each tap of the pause button, keeping the paused flag in
 * a Ref.BooleanRef that the caller supplies. The controller's previewPending field marks a preview
 * stopped by the user, so stop and start each run at most once per pause cycle.
 */
package app.handlers;

import android.view.View;

import app.usb.UvcPreviewController;
import app.databinding.ActivityMainBinding;

import com.kyeo.pureview.MainActivity;
import com.kyeo.pureview.R;

import kotlin.jvm.internal.Ref;

public final class PauseToggleListener implements android.view.View.OnClickListener {
    public final Ref.BooleanRef state;
    public final MainActivity activity;

    public PauseToggleListener(Ref.BooleanRef state, MainActivity mainActivity) {
        this.state = state;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Ref.BooleanRef state = this.state;
        MainActivity mainActivity = this.activity;
        state.element = !state.element;
        // True after the flip means this tap paused, and the button then offers resume.
        if (state.element) {
            UvcPreviewController uvcPreviewController = mainActivity.cameraManager;
            // The guard keeps a repeated pause from stopping an already stopped preview, and the
            // marker is set before stopPreview runs.
            if (!uvcPreviewController.previewPending) {
                uvcPreviewController.previewPending = true;
                uvcPreviewController.stopPreview();
            }
            ActivityMainBinding activityMainBinding = mainActivity.binding;
            activityMainBinding.pauseButton.setText(mainActivity.getString(R.string.btn_resume));
            return;
        }
        UvcPreviewController uvcPreviewController2 = mainActivity.cameraManager;
        // Only a preview this listener paused is restarted, and the marker is cleared before
        // startPreview runs.
        if (uvcPreviewController2.previewPending) {
            uvcPreviewController2.previewPending = false;
            uvcPreviewController2.startPreview();
        }
        ActivityMainBinding activityMainBinding2 = mainActivity.binding;
        activityMainBinding2.pauseButton.setText(mainActivity.getString(R.string.btn_pause));
    }
}
