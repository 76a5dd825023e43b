/*
 * Checks whether this device is licensed. It hashes device identifiers into a short fingerprint,
 * queries the server on the IO dispatcher, and reports the result through a callback with a
 * localized message. A passing check is stored in prefs as purchased, and that flag is read only
 * when the request throws. Set appContext before calling deviceId, and set both fields before
 * calling checkLicense.
 */
package app.license

import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import com.kyeo.pureview.MainActivity
import com.kyeo.pureview.R
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LicenseManager {
    lateinit var prefs: SharedPreferences
    lateinit var appContext: MainActivity

    // Device fingerprint: first 4 bytes of SHA-256 over "androidId-serial"
    @JvmStatic
    fun deviceId(): String {
        val androidId = try {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Exception) { "unknown" }
        val serial = try {
            // If getSerial throws an exception, the deprecated Build.SERIAL field is used instead.
            Build.getSerial()
        } catch (_: Exception) {
            @Suppress("DEPRECATION") Build.SERIAL ?: "unknown"
        }
        val input = "$androidId-$serial"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray())
        // Four bytes give eight uppercase hex characters; for example, bytes 0x1F 0xA0 0x03 0xC4
        // become "1FA003C4".
        return hash.take(4).joinToString("") { "%02X".format(it) }
    }

    suspend fun checkLicense(cb: (Boolean, String) -> Unit) {
        val fp = deviceId()
        try {
            val (code, body) = withContext(Dispatchers.IO) { LicenseCheckTask(fp).fetch() }
            when (code) {
                200 -> {
                    // This is a plain substring test, so the body must contain "valid":true
                    // exactly, with no whitespace.
                    val valid = body.contains("\"valid\":true")
                    if (valid) {
                        prefs.edit().putBoolean("purchased", true).apply()
                        cb(true, appContext.getString(R.string.license_ok))
                    } else {
                        cb(false, appContext.getString(R.string.license_not_authorized))
                    }
                }
                else -> {
                    // Any status other than 200 is reported as a failure, with the code put into
                    // the message; the cached purchased flag is not checked here.
                    cb(false, appContext.getString(R.string.license_service_unavailable, code))
                }
            }
        } catch (e: Exception) {
            if (prefs.getBoolean("purchased", false)) {
                cb(true, appContext.getString(R.string.license_local_cached))
            } else {
                cb(false, appContext.getString(R.string.license_network_error, e.message ?: appContext.getString(R.string.unknown)))
            }
        }
    }
}
