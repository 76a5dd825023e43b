/*
 * Serves as the callback of a purchases query, so that suspending code can wait for its outcome.
 * The flag is stored before the continuation resumes, so the caller continues with the flag
 * already set.
 */
package app.billing

import app.license.LicenseManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Stores "purchased" when a purchased item is listed, and resumes [cont] with whether one was. */
class PurchaseQueryListener(private val cont: Continuation<Boolean>) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
        val purchased = result.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // A false result never clears the flag, so an earlier purchase or activation stays stored.
        if (purchased) LicenseManager.prefs.edit().putBoolean("purchased", true).apply()
        cont.resume(purchased)
    }
}
