/*
 * Runs one of three suspending jobs, chosen by action: refresh licence state and UI after a
 * purchase query, start a licence check, or a manual update check. Actions 0 and 1 require
 * activity to be a MainActivity. The purchase query passes the continuation to
 * PurchaseQueryListener, so the billing callback resumes the coroutine and the refreshes wait for
 * it. The update branch fetches on the IO dispatcher and then shows toasts and dialogs in the
 * caller's context, which needs a thread with a looper, normally the main thread.
 */
package app.handlers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import app.billing.PurchaseQueryListener
import app.license.LicenseManager
import app.update.VersionFetcher
import app.update.VersionComparator
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.kyeo.pureview.MainActivity
import com.kyeo.pureview.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * 按 [action] 运行的协程任务:
 *   - action=0:查询购买状态后刷新授权状态与界面
 *   - action=1:检查授权
 *   - action=other:手动检查更新(失败 / 有新版本 / 已是最新 三种结果)
 */
class ActivityTask(
    private val activity: Activity,
    private val action: Int
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        when (action) {
            0 -> {
                val ma = activity as MainActivity
                val billing = ma.billingManager
                if (billing != null) {
                    // 查询已购项目;客户端不可用时直接以 false 恢复
                    suspendCancellableCoroutine<Boolean> { cont ->
                        val client = billing.c as BillingClient?
                        if (client != null && client.isReady) {
                            client.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                                PurchaseQueryListener(cont)
                            )
                        } else {
                            // Resuming at once when the client is missing or not ready lets the
                            // refresh steps still run.
                            cont.resume(false)
                        }
                    }
                }
                // Runs even when billingManager is null, so licence state and UI are refreshed
                // either way.
                ma.refreshLicense()
                ma.refreshViews()
            }
            1 -> {
                // 检查授权
                val ma = activity as MainActivity
                LicenseManager.checkLicense { ok, message ->
                    ma.runOnUiThread(ActivationResultRunnable(ma, ok, message))
                }
            }
            else -> {
                // 手动检查更新
                val result = withContext(Dispatchers.IO) {
                    VersionFetcher().fetch()
                }
                // If the package lookup throws or versionName is null, current becomes "?". That
                // value is shown in the messages and also passed to isNewer.
                val current = try {
                    activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                } catch (e: Exception) {
                    null
                } ?: "?"
                when {
                    // A null fetch result is treated as a failed check. Only a toast appears, and
                    // no version is stored.
                    result == null -> Toast.makeText(
                        activity, R.string.update_check_failed, Toast.LENGTH_LONG
                    ).show()
                    VersionComparator.isNewer(result.version, current) -> {
                        // The newer branch and the already-latest branch both store the remote
                        // version under last_remote_version, so it always holds the result of the
                        // most recent successful fetch.
                        activity.getSharedPreferences("pureview_update", Context.MODE_PRIVATE)
                            .edit().putString("last_remote_version", result.version).apply()
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.update_title)
                            .setMessage(buildString {
                                append(activity.getString(
                                    R.string.update_version_compare, current, result.version
                                ))
                                append("\n\n")
                                // The notes paragraph is added only when non-empty. With empty
                                // notes, the comparison line and the manual prompt are separated
                                // by a single blank line.
                                if (result.changelog.isNotEmpty()) {
                                    append(result.changelog).append("\n\n")
                                }
                                append(activity.getString(R.string.update_manual_prompt))
                            })
                            .setPositiveButton(
                                R.string.update_download,
                                DialogActionListener(activity, 5)
                            )
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                    else -> {
                        activity.getSharedPreferences("pureview_update", Context.MODE_PRIVATE)
                            .edit().putString("last_remote_version", result.version).apply()
                        // Reached whenever isNewer returns false for the remote version against
                        // current. Only an informational dialog with no download action is shown.
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.update_already_latest_title)
                            .setMessage(activity.getString(
                                R.string.update_already_latest, current, result.version
                            ))
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                }
            }
        }
    }
}
