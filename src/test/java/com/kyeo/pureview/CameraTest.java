/*
 * Robolectric tests of the camera, audio and panel controls, driven through the activity's views.
 * A USB camera built in the test is attached and detached with real broadcasts, and a fixed
 * Surface is passed to the preview's callbacks. The static CameraHelper.cameraModes list decides
 * which preview sizes the camera offers. Assertions read the helper's streaming flag, surface and
 * preview size, along with the status text, colours and window flags.
 */
package com.kyeo.pureview;

import static com.kyeo.pureview.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.usb.Size;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The helper is expected to pick mjpeg (1280x720) from these three sizes, which is neither the
     * first entry (640x480) nor the largest (1920x1080).
     */
    final Size yuv = new Size(4, 640, 480);
    final Size mjpeg = new Size(6, 1280, 720);
    final Size mjpegHd = new Size(6, 1920, 1080);
    /**
     * Every test uses this one Surface, so assertSame can prove that the helper received exactly
     * this object.
     */
    final Surface surface = new Surface(new SurfaceTexture(false));
    /**
     * A USB device built by hand; its serial reader returns the same serial the builder was given.
     */
    final UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0c45, 0x6366, 14, 0, 0,
            "maker", "camera", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, true)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "SN1";
                }
            });
    MainActivity a;

    @Before
    public void start() throws Exception {
        serve("1.0.0", "");
        // The list is static and the tests edit it, so it is cleared and refilled before each test
        // to keep sizes from one test out of the next.
        CameraHelper.cameraModes.clear();
        CameraHelper.cameraModes.addAll(Arrays.asList(yuv, mjpeg, mjpegHd));
        a = launch(true);
    }

    void usb(String action) {
        UsbManager usb = (UsbManager) a.getSystemService(Context.USB_SERVICE);
        // The shadow UsbManager is updated before the broadcast, so the device list matches the
        // event the activity receives.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) shadowOf(usb).addOrUpdateUsbDevice(camera, true);
        else shadowOf(usb).removeUsbDevice(camera);
        a.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, camera));
        // Idling the main looper runs the work the broadcast posted before the test makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preview view's surface appears, as the SurfaceView reports it. */
    void surfaceCreated() {
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Every registered callback, including the activity's, gets a holder whose surface is the
        // fixed one.
        for (SurfaceHolder.Callback cb : shadowOf(a.binding.previewView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
    }

    CameraHelper helper() {
        return a.cameraManager.cameraHelper;
    }

    @Test
    public void plugAndPullCamera() {
        // The surface comes first and the camera second;
        // previewFallsBackToLastSizeThenReportsError uses the opposite order, so both orders must
        // start the preview.
        surfaceCreated();
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(a.getString(R.string.status_connected), a.binding.statusText.getText().toString());
        assertEquals(View.GONE, a.binding.disconnectedHint.getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(helper().streaming);
        assertSame(surface, helper().surface);
        assertSame(mjpeg, helper().previewSize);

        usb(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertEquals(a.getString(R.string.status_disconnected), a.binding.statusText.getText().toString());
        assertEquals(0xFFEF4444, a.binding.statusText.getCurrentTextColor());
        assertEquals(View.VISIBLE, a.binding.disconnectedHint.getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(helper().streaming);

        // The same device streams again only because DETACHED cleared deviceName in MainActivity.
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertTrue(helper().streaming);
    }

    @Test
    public void previewFallsBackToLastSizeThenReportsError() {
        // Leaves 640x480 and 320x240, both built with yuv's first argument. The helper ends up on
        // 320x240, the last entry.
        CameraHelper.cameraModes.remove(mjpeg);
        CameraHelper.cameraModes.remove(mjpegHd);
        CameraHelper.cameraModes.add(new Size(4, 320, 240));
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        surfaceCreated();
        assertTrue(helper().streaming);
        assertEquals(320, helper().previewSize.width);

        usb(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // With no sizes at all the preview cannot start, and the status shows the error text with
        // "no preview size set".
        CameraHelper.cameraModes.clear();
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertFalse(helper().streaming);
        assertEquals(a.getString(R.string.status_error, "no preview size set"), a.binding.statusText.getText().toString());
    }

    @Test
    public void pauseAndResume() {
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        surfaceCreated();
        a.binding.pauseButton.performClick();
        assertFalse(helper().streaming);
        assertEquals(a.getString(R.string.btn_resume), a.binding.pauseButton.getText().toString());
        // A new surface while paused must not restart the preview; only the second pause click
        // restarts it.
        surfaceCreated();
        assertFalse(helper().streaming);
        a.binding.pauseButton.performClick();
        assertTrue(helper().streaming);
        assertEquals(a.getString(R.string.btn_pause), a.binding.pauseButton.getText().toString());
    }

    @Test
    public void resolutionPicker() {
        a.binding.resolutionButton.performClick();
        // Before any camera is attached, the picker shows only a message.
        assertEquals(a.getString(R.string.resolution_none), message(dialog()));

        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        surfaceCreated();
        a.binding.resolutionButton.performClick();
        AlertDialog picker = dialog();
        // Items follow cameraModes order as width x height. Picking index 2 switches to 1920x1080
        // and streaming continues.
        assertEquals("640x480", shadowOf(picker).getItems()[0].toString());
        assertEquals("1920x1080", shadowOf(picker).getItems()[2].toString());
        shadowOf(picker).clickOnItem(2);
        assertSame(mjpegHd, helper().previewSize);
        assertTrue(helper().streaming);
    }

    @Test
    public void usbAudioPassThrough() throws Exception {
        a.binding.audioButton.performClick();
        // With no USB input device, the button only shows a toast and the bridge does not start.
        assertEquals(a.getString(R.string.audio_no_device), ShadowToast.getTextOfLatestToast());
        assertFalse(a.audioPlayer.isRunning);

        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Registers one USB-type audio input so that the button finds a device.
        shadowOf(audio).setInputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()));
        a.binding.audioButton.performClick();
        assertTrue(a.audioPlayer.isRunning);
        assertNotNull(a.audioPlayer.recorder);
        assertNotNull(a.audioPlayer.player);
        assertEquals("uac-bridge", a.audioPlayer.thread.getName());
        assertTrue(a.audioPlayer.thread.isAlive());
        assertEquals(a.getString(R.string.btn_audio_stop), a.binding.audioButton.getText().toString());

        // The thread is kept before stopping so that join waits on the one that ran; join is
        // capped at one second.
        Thread thread = a.audioPlayer.thread;
        a.binding.audioButton.performClick();
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertNull(a.audioPlayer.recorder);
        assertEquals(a.getString(R.string.btn_audio_start), a.binding.audioButton.getText().toString());
    }

    @Test
    public void menuAndPanelMode() {
        a.binding.menuButton.performClick();
        assertEquals(View.VISIBLE, a.binding.menuPanel.getVisibility());
        a.binding.menuButton.performClick();
        assertEquals(View.GONE, a.binding.menuPanel.getVisibility());

        a.binding.menuButton.performClick();
        a.binding.panelButton.performClick();
        assertEquals(View.GONE, a.binding.controlsBar.getVisibility());
        assertEquals(View.GONE, a.binding.previewBar.getVisibility());
        assertEquals(View.GONE, a.binding.subPanel.getVisibility());
        assertEquals(View.GONE, a.binding.menuPanel.getVisibility());
        // Panel mode hides the controls bar, the preview bar and both panels, and sets
        // FLAG_FULLSCREEN, the flag applyPanelState adds.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // A tap on the preview leaves panel mode, shows the three bars again and clears the
        // fullscreen flag.
        a.binding.previewView.performClick();
        assertEquals(View.VISIBLE, a.binding.controlsBar.getVisibility());
        assertEquals(View.VISIBLE, a.binding.previewBar.getVisibility());
        assertEquals(View.VISIBLE, a.binding.subPanel.getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
