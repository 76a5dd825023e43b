/*
 * Robolectric tests of the licence flag as the activity sees it. The cases are a purchase attempt
 * on a Play Store install that ends in the unavailable toast, a resume that reloads the flag, and
 * a long click that resets it. Each test first calls serve with version "1.0.0".
 */
package com.kyeo.pureview;

import static com.kyeo.pureview.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.license.LicenseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void start() throws Exception {
        serve("1.0.0", "");
    }

    @Test
    public void purchaseOnStoreInstallWithNoStore() {
        MainActivity a = launch(true);
        // Set after launch. The activate click that follows is expected to offer a purchase, not
        // the activation dialog that ServersTest sees.
        a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.android.vending");
        a.binding.activateButton.performClick();
        AlertDialog offer = dialog();
        assertEquals(a.getString(R.string.iap_purchase_msg), message(offer));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.iap_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeQueriesPurchasesAndRefreshes() throws Exception {
        // Built through a controller instead of launch, so the test can drive pause and resume
        // itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertEquals(a.getString(R.string.license_state_off), a.binding.licenseText.getText().toString());
        LicenseManager.prefs.edit().putBoolean("purchased", true).apply();
        controller.pause().resume();
        // Polled, because the resume work runs in a coroutine and not inside resume().
        idleUntil(() -> a.licensed);
        assertEquals(a.getString(R.string.license_state_on), a.binding.licenseText.getText().toString());
    }

    @Test
    public void resetStoredPurchase() {
        MainActivity a = launch(true);
        LicenseManager.prefs.edit().putBoolean("purchased", true).apply();
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(a.binding.activateButton.performLongClick());
        assertFalse(LicenseManager.prefs.getBoolean("purchased", true));
        assertEquals(a.getString(R.string.license_state_off), a.binding.licenseText.getText().toString());
        assertEquals(a.getString(R.string.reset_done), ShadowToast.getTextOfLatestToast());
    }
}
