/*
 * Connects to Play Billing for the app's one in-app product. b is the activity, c the client and d
 * the product's details, filled once the connection succeeds. A purchase reported as purchased is
 * acknowledged, stored as "purchased", and the activity refreshes its licence state and views.
 */
package app.billing;

import android.util.Log;

import androidx.annotation.NonNull;

import app.handlers.ActivityAction;
import app.license.LicenseManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.kyeo.pureview.MainActivity;

import java.util.Collections;
import java.util.List;

/**
 * Serves as both the connection listener and the purchase listener of its own client, so setup
 * results and purchase updates both arrive here.
 */
public final class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {
    public static final String PRODUCT_ID = "full_version";

    public final MainActivity b;
    public final BillingClient c;
    /**
     * Volatile because the details callback writes it. It stays null if setup fails or no product
     * comes back.
     */
    public volatile ProductDetails d;

    public BillingManager(MainActivity activity) {
        this.b = activity;
        // Pending one-time purchases are enabled, which is why onPurchasesUpdated has to skip
        // items that are not yet purchased.
        this.c = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Connecting here means that constructing the manager is enough to start the details load;
        // the result arrives later in onBillingSetupFinished.
        c.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.i("BillingManager", "billing unavailable: " + result.getResponseCode());
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.INAPP).build();
        c.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                (r, list) -> {
                    // Only one product was asked for, so the first entry is that product; an empty
                    // list leaves d unchanged.
                    if (!list.isEmpty()) d = list.get(0);
                });
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        // A non-OK result, such as a user cancel, or a null list changes nothing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            // Pending items are skipped here, neither stored nor acknowledged. The product id is
            // not checked.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // Each purchase is acknowledged only while unacknowledged, and the acknowledge
            // response is not examined.
            if (!purchase.isAcknowledged()) {
                c.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> { });
            }
            // PurchaseQueryListener writes this same flag and refreshLicense reads it. apply
            // updates the in-memory preferences at once and writes to disk later.
            LicenseManager.prefs.edit().putBoolean("purchased", true).apply();
            // runOnUiThread keeps the action on the main thread whatever thread delivers the
            // update. It runs once for each purchased item.
            b.runOnUiThread(() -> new ActivityAction(b, 0).invoke());
        }
    }
}
