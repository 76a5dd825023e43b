/*
 * Reads the release JSON endpoint, which the app.releases.url system property can override, and
 * turns it into UpdateInfo. It returns null on any exception, on a status other than 200, or when
 * the version is empty.
 */
package app.update

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class VersionFetcher {
    fun fetch(): UpdateInfo? {
        return try {
            val url = URL(System.getProperty("app.releases.url", "https://releases.example/version"))
            val c = url.openConnection() as HttpURLConnection
            try {
                c.requestMethod = "GET"; c.connectTimeout = 8_000; c.readTimeout = 8_000
                if (c.responseCode == 200) {
                    val json = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                    // A missing version key becomes an empty string, which the check below turns
                    // into null.
                    val version = json.optString("version", "")
                    val changelog = json.optString("changelog", "")
                    if (version.isNotEmpty()) UpdateInfo(version, changelog) else null
                } else null
            } finally { c.disconnect() }
        } catch (_: Exception) { null }
    }
}
