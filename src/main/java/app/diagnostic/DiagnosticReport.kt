package app.diagnostic

import android.os.Build

/** The device report that goes with a feedback; device, SoC and API level default to this device's. */
data class DiagnosticReport(
    val device: String = "${Build.MANUFACTURER} ${Build.MODEL}",
    val soc: String = Build.HARDWARE,
    val apiLevel: Int = Build.VERSION.SDK_INT,
    val appVersion: String,
    val usbHost: Boolean,
    val uvcDevices: List<UsbCameraInfo>,
    val conclusion: String,
)

data class UsbCameraInfo(val vendorId: String, val productId: String, val deviceName: String)
