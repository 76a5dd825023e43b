/*
 * Runs MainActivity under Robolectric against local HTTP servers that are restarted before each
 * test, and checks the first screen, the permission prompt and its denial path, the about and
 * usage dialogs, and two small callbacks. One test round-trips SheetState through a Parcel with no
 * activity at all. Dialogs are read as the latest AlertDialog, so dialog() must be called only
 * after the step that shows the one wanted.
 */
package com.kyeo.pureview;

import static com.kyeo.pureview.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.handlers.ActivityAction;
import app.handlers.SurfaceHandler;
import app.sheet.SheetState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void servers() throws Exception {
        // serve stops any earlier servers first, so each test starts on a fresh port with release
        // 1.0.0 and an empty changelog.
        serve("1.0.0", "");
    }

    /** The README's start command: launches the app with the stand-ins running. */
    @Test
    public void startShowsMainScreenAndAsksForPermissions() {
        // Leaving camera and microphone ungranted is what makes the app show its permission
        // explanation dialog checked below.
        MainActivity a = launch(false);
        System.out.println("started: " + texts(a.binding.getRoot()).replace('\n', '|'));
        assertEquals(a.getString(R.string.status_disconnected), a.binding.statusText.getText().toString());
        assertEquals(View.VISIBLE, a.binding.disconnectedHint.getVisibility());
        assertEquals(a.getString(R.string.license_state_off), a.binding.licenseText.getText().toString());

        AlertDialog ask = dialog();
        assertEquals(a.getString(R.string.perm_msg), message(ask));
        // click also idles the main looper, so the permission request has reached the shadow
        // activity before it is read.
        click(ask, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(2561, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The request code fed back must match the one the activity asked with. Granting only one
        // of the two permissions is enough to bring up the denied dialog.
        a.onRequestPermissionsResult(2561, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog denied = dialog();
        assertEquals(a.getString(R.string.perm_denied_msg), message(denied));
        click(denied, AlertDialog.BUTTON_POSITIVE);
        // The denied dialog's positive button opens this package's app-details settings page.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.kyeo.pureview", settings.getDataString());
    }

    @Test
    public void aboutShowsQrImageAndLongPressShowsInfo() {
        // Pre-granting both permissions keeps the permission dialog from showing, so the latest
        // dialog is the one this test opens.
        MainActivity a = launch(true);
        a.binding.menuButton.performClick();
        a.binding.aboutButton.performClick();
        AlertDialog about = dialog();
        assertTrue(texts(shadowOf(about).getView()).contains(a.getString(R.string.about_content, "1.0.0")));
        assertEquals(View.GONE, a.binding.menuPanel.getVisibility());
        // The QR image is found as the first child of the first child of the dialog view, so
        // changing the about layout's nesting breaks this cast.
        ImageView qr = (ImageView) ((ViewGroup) ((ViewGroup) shadowOf(about).getView()).getChildAt(0)).getChildAt(0);
        assertNotNull(qr.getDrawable());
        // performLongClick returns true only if a long-click listener consumed the press.
        assertTrue(qr.performLongClick());
        assertEquals(a.getString(R.string.about_wechat_longpress_msg, a.getString(R.string.about_wechat_name)), message(dialog()));
    }

    @Test
    public void usageDialogOpens() {
        MainActivity a = launch(true);
        a.binding.usageButton.performClick();
        assertTrue(texts(shadowOf(dialog()).getView()).contains(a.getString(R.string.usage_content)));
    }

    @Test
    public void sheetStateComesBackThroughParcel() {
        BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
        behavior.setPeekHeight(123);
        behavior.setHideable(true);
        behavior.setFitToContents(false);
        behavior.setSkipCollapsed(true);
        // None of these values is the behavior's default, so a field that is dropped in the round
        // trip fails its assertion.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        Parcel parcel = Parcel.obtain();
        new SheetState(behavior).writeToParcel(parcel, 0);
        // Rewind before reading, or createFromParcel would start after the written data.
        parcel.setDataPosition(0);
        SheetState back = SheetState.CREATOR.createFromParcel(parcel);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, back.sheetState);
        assertEquals(123, back.peekHeight);
        assertTrue(back.hideable);
        assertFalse(back.fitToContents);
        assertTrue(back.skipCollapsed);
    }

    @Test
    public void smallCallbacksDoWhatTheySay() {
        MainActivity a = launch(true);
        assertEquals(a.getString(R.string.btn_pause), new SurfaceHandler(a, 2).invoke(R.string.btn_pause));
        assertNull(new ActivityAction(a, 4).invoke());
    }
}
