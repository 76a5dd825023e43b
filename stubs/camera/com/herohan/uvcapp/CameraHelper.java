/*
 * Stand-in for the USB camera library's CameraHelper, which no registry here serves; the camera is
 * a device. It finds USB video-class devices through UsbManager and the attach/detach broadcasts,
 * "opens" the selected one and keeps the preview state (size, surface, streaming). It decodes and
 * draws no frames. The attached camera's modes are set in cameraModes by a run or a test.
 */
package com.herohan.uvcapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper {
    public static final int ATTACHED = 0, OPENED = 1, CLOSED = 2, DETACHED = 3;

    /** Told that a camera was attached, opened, closed or detached. */
    public interface StateCallback {
        void onCameraEvent(int event, UsbDevice device);
    }

    /** The modes the attached camera offers. */
    public static final List<Size> cameraModes = new ArrayList<>();

    private final Context context;
    private final StateCallback callback;
    public UsbDevice device;
    public Size previewSize;
    public Surface surface;
    public boolean streaming;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (d == null || !isVideoClass(d)) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                callback.onCameraEvent(ATTACHED, d);
            } else {
                if (device != null && device.getDeviceName().equals(d.getDeviceName())) close();
                callback.onCameraEvent(DETACHED, d);
            }
        }
    };

    public CameraHelper(Context context, StateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Reports the video-class devices already attached and listens for later ones. */
    public void start() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (isVideoClass(d)) callback.onCameraEvent(ATTACHED, d);
        }
    }

    static boolean isVideoClass(UsbDevice d) {
        if (d.getDeviceClass() == 14) return true;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == 14) return true;
        }
        return false;
    }

    public void selectDevice(UsbDevice d) {
        if (device != null) close();
        device = d;
        callback.onCameraEvent(OPENED, d);
    }

    public boolean isCameraOpened() {
        return device != null;
    }

    public List<Size> getSupportedSizeList() {
        return device == null ? null : new ArrayList<>(cameraModes);
    }

    public void setPreviewSize(Size size) {
        for (Size s : cameraModes) {
            if (s.type == size.type && s.width == size.width && s.height == size.height) {
                previewSize = s;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + size.width + "x" + size.height);
    }

    public void addSurface(Surface s, boolean isRecordable) {
        surface = s;
    }

    public void removeSurface(Surface s) {
        if (surface == s) surface = null;
    }

    public void startPreview() {
        if (device == null) throw new IllegalStateException("camera not opened");
        if (previewSize == null) throw new IllegalStateException("no preview size set");
        if (surface == null) throw new IllegalStateException("no surface");
        streaming = true;
    }

    public void stopPreview() {
        streaming = false;
    }

    private void close() {
        UsbDevice d = device;
        streaming = false;
        previewSize = null;
        device = null;
        callback.onCameraEvent(CLOSED, d);
    }

    public void release() {
        context.unregisterReceiver(receiver);
        if (device != null) close();
    }
}
