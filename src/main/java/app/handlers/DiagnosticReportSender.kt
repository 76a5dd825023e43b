/*
 * Posts a JSON document holding the device report and the user's feedback to an endpoint (the
 * app.feedback.url system property, else a fixed default),
 * then returns the response as a (status code, issue URL, error text) triple. Despite being
 * suspend, send does blocking network I/O, so callers move it to an IO dispatcher, as
 * FeedbackSender does. Connection and write failures propagate as exceptions rather than as a
 * triple.
 */
package app.handlers

import app.diagnostic.DiagnosticReport
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * 上传诊断报告与用户反馈,返回 (HTTP 状态码, issue 链接, 错误信息)。
 */
class DiagnosticReportSender(
    private val feedback: String,
    private val contact: String,
    private val device: DiagnosticReport
) {
    suspend fun send(): Triple<Int, String, String> {
        val url = URL(System.getProperty("app.feedback.url", "https://diagnose.example/"))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        // Connect and read are each limited to 20 seconds.
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        
        val body = JSONObject().apply {
            put("report", JSONObject().apply { 
                put("deviceModel", device.device)
                put("soc", device.soc)
                put("apiLevel", device.apiLevel)
                put("appVersion", device.appVersion)
                put("usbHostSupported", device.usbHost)
                // Each UVC device becomes an object with vid, pid and deviceName. An empty device
                // list gives an empty JSON array.
                put("uvcDevices", JSONArray(device.uvcDevices.map { dev ->
                    JSONObject().apply {
                        put("vid", dev.vendorId)
                        put("pid", dev.productId)
                        put("deviceName", dev.deviceName)
                    }
                }))
                put("testResult", device.conclusion)
            })
            put("feedback", feedback)
            // The contact key is left out entirely when contact is empty.
            if (contact.isNotEmpty()) put("contact", contact)
        }
        
        try {
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            // Reading responseCode completes the request and blocks until the status line arrives.
            val code = conn.responseCode

            return if (code == 200) {
                // Only exactly 200 counts as success. A body without issue_url yields an empty string,
                // while a body that is not JSON throws.
                val issueUrl = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("issue_url", "")
                Triple(code, issueUrl, "")
            } else {
                // When there is no error stream, the error text falls back to "HTTP " followed by the
                // code, for example "HTTP 500".
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $code"
                Triple(code, "", err)
            }
        } finally {
            conn.disconnect()
        }
    }
}
