/*
 * Sends feedback through DiagnosticReportSender on the IO dispatcher and reports the result as a
 * long toast. Status 200 shows the sent message, and any other status shows the server's error
 * text. An exception from sending shows its message instead.
 */
package app.handlers

import android.widget.Toast
import app.diagnostic.DiagnosticReport
import com.kyeo.pureview.MainActivity
import com.kyeo.pureview.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FeedbackSender(activity: MainActivity, feedback: String, contact: String, device: DiagnosticReport) {
    try {
        val (code, issueUrl, errorMsg) = withContext(Dispatchers.IO) {
            DiagnosticReportSender(feedback, contact, device).send()
        }
        
        if (code == 200) {
            activity.runOnUiThread { 
                Toast.makeText(activity, activity.getString(R.string.feedback_sent, "已保存到服务器"), Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.feedback_failed, errorMsg), Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Network and response-parsing exceptions from send land here. A null exception message
        // falls back to the net_error string.
        Toast.makeText(activity, activity.getString(R.string.feedback_failed, e.message ?: activity.getString(R.string.net_error)), Toast.LENGTH_LONG).show()
    }
}
