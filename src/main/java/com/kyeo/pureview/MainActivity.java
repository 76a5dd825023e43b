/*
 * The app's start: binds the main screen, creates the camera controller with its CameraHelper, the
 * USB audio bridge and the billing manager, and hands every control to the app's handlers.
 */
package com.kyeo.pureview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import app.billing.BillingManager;
import app.databinding.ActivityMainBinding;
import app.handlers.ActivityAction;
import app.handlers.ActivityTask;
import app.handlers.DialogActionListener;
import app.handlers.DialogClickListener;
import app.handlers.LongClickHandler;
import app.handlers.MenuClickListener;
import app.handlers.PauseToggleListener;
import app.handlers.SurfaceHandler;
import app.license.LicenseManager;
import app.update.UpdateDialogTask;
import app.usb.UsbAudioBridge;
import app.usb.UvcPreviewController;

import com.herohan.uvcapp.CameraHelper;

import concurrent.Tasks;

import java.util.ArrayList;

import kotlin.jvm.internal.Ref;

/**
 * Every controller and the binding are public fields. The handler classes are given the activity
 * itself, and the tests read these fields directly.
 */
public class MainActivity extends ComponentActivity {
    /**
     * onRequestPermissionsResult handles only results that carry this code.
     */
    public static final int PERMISSION_REQUEST = 2561;

    public ActivityMainBinding binding;
    public UvcPreviewController cameraManager;
    public BillingManager billingManager;
    public UsbAudioBridge audioPlayer;
    public boolean panelOpen;
    public boolean panelWasVisible;
    /**
     * Holds a copy of the stored "purchased" flag. In the shown code only refreshLicense sets it,
     * and refreshViews reads it.
     */
    public boolean licensed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before refreshLicense and before any billing callback, because both read
        // LicenseManager.prefs.
        LicenseManager.prefs = getSharedPreferences("license", MODE_PRIVATE);
        LicenseManager.appContext = this;
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        cameraManager = new UvcPreviewController(new ActivityAction(this, 1), new ActivityAction(this, 2), new SurfaceHandler(this, 0));
        // The helper is attached to an existing controller and started only at the end of
        // onCreate, once the listeners and the surface callback are in place.
        cameraManager.cameraHelper = new CameraHelper(this, this::onCameraEvent);
        audioPlayer = new UsbAudioBridge(this);
        billingManager = new BillingManager(this);

        // The index in this array is the code MenuClickListener receives: 0 audio, 1 resolution, 2
        // menu, 3 activate, 4 about, 5 feedback, 6 update, 7 usage, 8 panel. Reordering the array
        // changes what each button does.
        View[] menuViews = {binding.audioButton, binding.resolutionButton, binding.menuButton, binding.activateButton,
                binding.aboutButton, binding.feedbackButton, binding.updateButton, binding.usageButton, binding.panelButton};
        for (int code = 0; code < menuViews.length; code++) {
            menuViews[code].setOnClickListener(new MenuClickListener(this, code));
        }
        // The preview itself toggles panel mode, so the toggle stays reachable while the bars are hidden.
        binding.previewView.setOnClickListener(new MenuClickListener(this, 8));
        // The BooleanRef box starts false and no other reference to it is kept, so only this
        // listener sees that state.
        binding.pauseButton.setOnClickListener(new PauseToggleListener(new Ref.BooleanRef(), this));
        // Besides its click code 3, the activate button sends long presses to LongClickHandler;
        // BillingTest expects a long press to clear the stored purchase.
        binding.activateButton.setOnLongClickListener(new LongClickHandler(this, 1));
        binding.previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The SurfaceView creates a new surface each time it is shown again after being
                // hidden, so this can run many times.
                new SurfaceHandler(MainActivity.this, 1).invoke(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The preview stops while the surface is still valid, because the surface must not
                // be used after this callback returns.
                cameraManager.stopPreview();
                new ActivityAction(MainActivity.this, 3).invoke();
            }
        });

        // refreshLicense has to run before refreshViews, which reads licensed.
        refreshLicense();
        refreshViews();
        showStatus(getString(R.string.status_disconnected), true);
        // The dialog does not block, so the helper starts on the next line whether or not
        // permissions are granted yet.
        askPermissions();
        cameraManager.cameraHelper.start();

        SharedPreferences updatePrefs = getSharedPreferences("pureview_update", MODE_PRIVATE);
        // The key defaults to true, so the launch check runs until the update dialog's neutral
        // button turns it off, as ServersTest shows.
        if (updatePrefs.getBoolean("notify_update", true)) {
            Tasks.launch(Tasks.newScope(), cont -> new UpdateDialogTask(updatePrefs, this).run(cont));
        }
    }

    /**
     * ATTACHED only selects the device, and OPENED signals connected and then starts the preview.
     * DETACHED clears deviceName and then joins the default path, which stops the preview and
     * signals disconnected for any other event code.
     */
    private void onCameraEvent(int event, UsbDevice device) {
        switch (event) {
            case CameraHelper.ATTACHED:
                cameraManager.selectDevice(device);
                return;
            case CameraHelper.OPENED:
                cameraManager.connectedAction.invoke();
                cameraManager.startPreview();
                return;
            case CameraHelper.DETACHED:
                // Forget the device, so that the same camera plugged in again is opened again.
                cameraManager.deviceName = null;
                // fall through
            default:
                cameraManager.stopPreview();
                cameraManager.disconnectedAction.invoke();
        }
    }

    private void askPermissions() {
        // Only the permissions still missing are collected; when both are granted no dialog
        // appears.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.perm_title)
                .setMessage(R.string.perm_msg)
                .setPositiveButton(R.string.perm_grant, new DialogClickListener(this, missing, 0))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        // A single denial is enough for one settings dialog. An empty grantResults, which the
        // platform gives for an interrupted request, shows nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.perm_title)
                        .setMessage(R.string.perm_denied_msg)
                        .setPositiveButton(R.string.perm_settings, new DialogActionListener(this, 0))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first. BillingTest shows a pause and resume picking
        // up a purchase flag written in between.
        Tasks.launch(Tasks.newScope(), new ActivityTask(this, 0));
    }

    @Override
    protected void onDestroy() {
        audioPlayer.stop();
        cameraManager.cameraHelper.release();
        super.onDestroy();
    }

    public void refreshLicense() {
        licensed = LicenseManager.prefs.getBoolean("purchased", false);
    }

    public void refreshViews() {
        binding.licenseText.setText(licensed ? R.string.license_state_on : R.string.license_state_off);
    }

    public void showStatus(String text, boolean isError) {
        binding.statusText.setText(text);
        // Both colours are opaque ARGB, and CameraTest checks the error colour after a camera is
        // unplugged.
        binding.statusText.setTextColor(isError ? 0xFFEF4444 : 0xFFE5E7EB);
    }

    /**
     * Only the window flag changes here; panelOpen and the visibility of the bars are left to the
     * callers.
     */
    public void applyPanelState(boolean open) {
        if (open) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
