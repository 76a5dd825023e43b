/*
 * Stand-in for the USB camera library's frame size, which no registry here serves: a frame type
 * (the UVC format, 6 for MJPEG) with its width and height.
 */
package com.serenegiant.usb;

public class Size {
    public int type;
    public int width;
    public int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
