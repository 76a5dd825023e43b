/*
 * Performs one blocking GET to the license endpoint with the fingerprint as the fp query
 * parameter, and returns the status code with the body text, which is read only on 200.
 */
package app.license

import java.net.HttpURLConnection
import java.net.URL

class LicenseCheckTask(private val fingerprint: String) {
    fun fetch(): Pair<Int, String> {
        val url = URL(System.getProperty("app.license.url", "https://auth.example/verify") + "?fp=$fingerprint")
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        val code = c.responseCode
        val body = if (code == 200) c.inputStream.bufferedReader().readText() else ""
        return code to body
    }
}
