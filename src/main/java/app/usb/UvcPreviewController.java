/*
 * Drives a UVC camera preview through a CameraHelper onto a single Surface. selectDevice forwards
 * a device only when its key changes. startPreview picks a frame size, attaches the surface and
 * starts streaming, and stopPreview reverses that. Both preview methods do nothing until
 * cameraHelper and previewSurface are set. The volatile flags keep startPreview from starting
 * twice, and failures go to statusListener as text instead of being thrown.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import app.handlers.ActivityAction;
import app.handlers.SurfaceHandler;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.usb.Size;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class UvcPreviewController {

    public final ActivityAction connectedAction;
    public final ActivityAction disconnectedAction;
    public final SurfaceHandler statusListener;

    public CameraHelper cameraHelper;
    public String deviceName;
    public Surface previewSurface;
    public volatile boolean previewing;
    public volatile boolean previewPending;
    public volatile boolean preferredSizeSet;

    public UvcPreviewController(ActivityAction connectedAction, ActivityAction disconnectedAction, SurfaceHandler statusListener) {
        this.connectedAction = connectedAction;
        this.disconnectedAction = disconnectedAction;
        this.statusListener = statusListener;
    }

    public final void selectDevice(UsbDevice device) {
        // The key is the serial number, or the device name when there is no serial. deviceName is
        // recorded even when cameraHelper is null, so a later call with the same device forwards
        // nothing.
        String name = device.getSerialNumber();
        if (name == null) name = device.getDeviceName();

        if (!name.equals(deviceName)) {
            deviceName = name;
            CameraHelper helper = cameraHelper;
            if (helper != null) helper.selectDevice(device);
        }
    }

    public final void stopPreview() {
        CameraHelper helper = cameraHelper;
        if (helper == null) return;

        Surface surface = previewSurface;
        if (surface == null) return;

        // previewing is cleared below even if stopping or removing the surface throws.
        try {
            helper.stopPreview();
            helper.removeSurface(surface);
        } catch (Exception e) {
        }

        previewing = false;
    }

    public final void startPreview() {
        CameraHelper helper = cameraHelper;
        if (helper == null) return;

        Surface surface = previewSurface;
        if (surface == null) return;

        // Skips when a preview is pending or running, or when the camera is not yet open, so a
        // second call cannot add the surface twice.
        if (previewPending || previewing) return;
        if (!helper.isCameraOpened()) return;

        // A size is chosen only while preferredSizeSet is false. A failing setPreviewSize is
        // ignored and the start below goes ahead anyway.
        if (!preferredSizeSet) {
            List<Size> list = helper.getSupportedSizeList();
            Size chosen = null;

            // pick the first supported size of frame type 6
            if (list != null) {
                for (Size s : list) {
                    if (s.type == 6) {
                        chosen = s;
                        break;
                    }
                }
            }

            if (chosen != null) {
                try {
                    helper.setPreviewSize(chosen);
                } catch (Exception ignored) {
                }
            }
        }

        try {
            helper.addSurface(surface, false);
            helper.startPreview();
            previewing = true;
        } catch (Exception err) {
            // retry once with a fallback size taken from the supported list
            List<Size> list = helper.getSupportedSizeList();
            // If this retry also fails, its own exception message is reported, not the first one.
            // When no fallback size exists, the original error is reported.
            Size fallback = list == null ? null : CollectionsKt.lastOrNull(list);

            if (fallback != null) {
                try {
                    helper.setPreviewSize(fallback);
                    helper.addSurface(surface, false);
                    helper.startPreview();
                    previewing = true;
                } catch (Exception e) {
                    String msg = e.getMessage();
                    // A null message becomes fixed text, so the listener always receives a
                    // non-null string.
                    if (msg == null) msg = "startPreview failed";
                    statusListener.invoke(msg);
                }
            } else {
                String msg = err.getMessage();
                if (msg == null) msg = "startPreview failed";
                statusListener.invoke(msg);
            }
        }
    }
}
