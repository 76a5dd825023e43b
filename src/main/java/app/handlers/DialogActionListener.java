/*
 * Handles dialog button taps for MainActivity in one of six modes fixed at construction: opening
 * the app's system settings page, starting license verification in the background, launching an
 * in-app purchase, opening a download page in the browser (two modes), or turning off update
 * notices. The purchase mode reads the billing helper held by the activity, builds product
 * parameters around an offer token, validates them and hands them to the billing service; any
 * missing piece ends in an unavailable toast instead.
 */
package app.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.billing.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.kyeo.pureview.MainActivity;
import com.kyeo.pureview.R;

import concurrent.Tasks;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * 0 settings, 1 verify, 2 purchase, 4 disable update notices; 3 and every unlisted value open
     * the download page.
     */
    public final int mode;
    public final Activity activity;

    public DialogActionListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        String optionalPurchaseOfferToken;
        int mode = this.mode;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                // A package URI names this app, so the system opens its own details page;
                // FLAG_ACTIVITY_NEW_TASK starts it in a separate task.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) activity;
                Toast.makeText(mainActivity, R.string.activate_verifying, Toast.LENGTH_SHORT).show();
                // The verifying toast shows first, then ActivityTask kind 1 runs with the activity
                // in a fresh task scope, away from the click.
                Tasks.launch(Tasks.newScope(), new ActivityTask(mainActivity, 1));
                return;
            case 2:
                MainActivity mainActivity2 = (MainActivity) activity;
                BillingManager helper = mainActivity2.billingManager;
                if (helper != null) {
                    BillingClient billingService = helper.c;
                    // The service must be present and ready and the product must be present; if
                    // any check fails, control drops out of the nested blocks to the unavailable
                    // toast.
                    if (billingService != null && billingService.isReady()) {
                        ProductDetails productInfo = helper.d;
                        if (productInfo != null) {
                            List offers = productInfo.getSubscriptionOfferDetails();
                            ProductDetails.SubscriptionOfferDetails firstOffer;
                            // Only the first entry of the offers list is used; a null or empty
                            // list leaves the token null.
                            if (offers != null && (firstOffer = (ProductDetails.SubscriptionOfferDetails) CollectionsKt.firstOrNull(offers)) != null) {
                                optionalPurchaseOfferToken = firstOffer.getOfferToken();
                            } else {
                                optionalPurchaseOfferToken = null;
                            }
                            // setProductDetails takes the one-time purchase offer's token
                            // first, and setOfferToken below replaces it by the first offer's
                            // token when that exists, so the first offer wins.
                            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productInfo);
                            if (optionalPurchaseOfferToken != null) {
                                // A present but empty first-offer token throws rather than falling
                                // back to the purchaseOffer token.
                                if (TextUtils.isEmpty(optionalPurchaseOfferToken)) {
                                    throw new IllegalArgumentException("offerToken can not be empty");
                                }
                                paramsBuilder.setOfferToken(optionalPurchaseOfferToken);
                            }
                            if (productInfo != null) {
                                List productParamsList = CollectionsKt.listOf(paramsBuilder.build());
                                ArrayList arrayList = new ArrayList(productParamsList);
                                // The list must be non-empty and free of nulls before its first
                                // element is read; an empty list throws the details-required error
                                // below.
                                if (!arrayList.isEmpty()) {
                                    int size = arrayList.size();
                                    for (int index = 0; index < size; index++) {
                                        if (((BillingFlowParams.ProductDetailsParams) arrayList.get(index)) == null) {
                                            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                                        }
                                    }
                                    boolean valid = false;
                                    // Both old-purchase inputs are null here, so hasOldPurchase is
                                    // false and valid becomes true; the conflicting-information
                                    // exception fires only when old-purchase data is present
                                    // together with a non-empty second value.
                                    boolean hasOldPurchase = (TextUtils.isEmpty(null) && TextUtils.isEmpty(null)) ? false : true;
                                    boolean isEmpty = TextUtils.isEmpty(null);
                                    if (!hasOldPurchase || isEmpty) {
                                        valid = true;
                                    }
                                    if (valid) {
                                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(arrayList).build();
                                        BillingClient launcher = helper.c;
                                        // A service that is gone since the readiness check ends
                                        // the tap silently, without the unavailable toast.
                                        if (launcher != null) {
                                            launcher.launchBillingFlow((MainActivity) helper.b, purchaseParams);
                                            return;
                                        }
                                        return;
                                    }
                                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                                }
                                throw new IllegalArgumentException("Details of the products must be provided.");
                            }
                            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                        }
                    }
                }
                // A long toast, unlike the short toasts used in the other modes.
                Toast.makeText(mainActivity2, R.string.iap_unavailable, Toast.LENGTH_LONG).show();
                return;
            case 3:
                Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://update.example/download"));
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(intent2);
                    return;
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.update_no_browser, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 4:
                // The preferences file is opened privately; only the notify_update key is
                // written, asynchronously through apply.
                activity.getSharedPreferences("pureview_update", Context.MODE_PRIVATE).edit().putBoolean("notify_update", false).apply();
                Toast.makeText(activity, R.string.update_never_notify_done, Toast.LENGTH_SHORT).show();
                return;
            default:
                // Same as mode 3.
                Intent intent3 = new Intent("android.intent.action.VIEW", Uri.parse("https://update.example/download"));
                intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(intent3);
                    return;
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.update_no_browser, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
