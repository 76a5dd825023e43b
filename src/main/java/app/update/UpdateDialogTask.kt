/*
 * Fetches release info on the IO dispatcher, records the remote version in prefs, and shows an
 * update dialog only when that version is newer than the installed versionName. The dialog is
 * built after withContext returns, in the caller's context, so run must be called from a coroutine
 * that can touch the UI.
 */
package app.update

import android.app.AlertDialog
import android.content.SharedPreferences
import android.text.Html
import android.text.SpannableStringBuilder
import app.handlers.DialogActionListener
import com.kyeo.pureview.MainActivity
import com.kyeo.pureview.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateDialogTask(
    private val prefs: SharedPreferences,
    private val activity: MainActivity
) {
    suspend fun run() {
        // A null result from any fetch failure or empty version ends run before prefs are written.
        val info = withContext(Dispatchers.IO) { VersionFetcher().fetch() } ?: return
        prefs.edit().putString("last_remote_version", info.version).apply()

        // If the package lookup fails, no version comparison is made and no dialog is shown.
        val current = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (_: Exception) { null }

        if (current != null && VersionComparator.isNewer(info.version, current)) {
            showUpdateDialog(info)
        }
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        val body = SpannableStringBuilder().apply {
            append(Html.fromHtml("<b>" + activity.getString(R.string.update_new_version, info.version) + "</b>", Html.FROM_HTML_MODE_LEGACY))
            if (info.changelog.isNotEmpty()) {
                append("\n\n")
                append(info.changelog)
            }
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(body)
            .setPositiveButton(R.string.update_download, DialogActionListener(activity, 3))
            .setNeutralButton(R.string.update_never_notify, DialogActionListener(activity, 4))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
