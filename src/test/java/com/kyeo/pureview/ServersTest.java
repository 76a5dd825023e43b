/*
 * Robolectric tests of the features that talk to a server: feedback upload with its device report,
 * manual and launch update checks, and licence activation. The object serve returns records the
 * reports it receives, and its url builds addresses on the same host. Pointing a system property
 * at "/nowhere" makes a request fail with 404, and stopServers turns requests into network
 * failures.
 */
package com.kyeo.pureview;

import static com.kyeo.pureview.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import app.license.LicenseManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Reassigned in manualUpdateCheck when serve is called again.
     */
    StandInServers servers;
    MainActivity a;

    @Before
    public void start() throws Exception {
        servers = serve("1.0.0", "");
        a = launch(true);
    }

    /**
     * Gives an empty title for a null dialog, so idleUntil can poll before any dialog exists.
     */
    String title(AlertDialog d) {
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void feedbackWithDeviceReport() throws Exception {
        a.binding.feedbackButton.performClick();
        AlertDialog form = dialog();
        // Fields are reached by position, with child 2 the issue box and child 3 the contact box,
        // so reordering the form breaks these lookups.
        ViewGroup fields = (ViewGroup) ((ViewGroup) shadowOf(form).getView()).getChildAt(0);
        String report = texts(fields);
        // The report renders the API level as a table row, and the expected conclusion row is the
        // one for no USB host.
        assertTrue(report.contains("| Android | API 35 |"));
        assertTrue(report.contains("| " + a.getString(R.string.diag_conclusion) + " | " + a.getString(R.string.diag_result_no_usb_host) + " |"));

        EditText issue = (EditText) fields.getChildAt(2);
        EditText contact = (EditText) fields.getChildAt(3);
        // Input made only of whitespace counts as empty: it gives a toast and nothing reaches the
        // server.
        issue.setText("   ");
        click(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(servers.reports.isEmpty());

        a.binding.feedbackButton.performClick();
        form = dialog();
        fields = (ViewGroup) ((ViewGroup) shadowOf(form).getView()).getChildAt(0);
        ((EditText) fields.getChildAt(2)).setText(" 画面卡顿 ");
        ((EditText) fields.getChildAt(3)).setText("me@example.org");
        click(form, AlertDialog.BUTTON_POSITIVE);
        idleUntilToast(a.getString(R.string.feedback_sent, "已保存到服务器"));
        JSONObject kept = servers.reports.get(0);
        // The stored feedback has the spaces typed around it trimmed away.
        assertEquals("画面卡顿", kept.getString("feedback"));
        assertEquals("me@example.org", kept.getString("contact"));
        assertEquals(35, kept.getJSONObject("report").getInt("apiLevel"));

        // The property stays set for the rest of this test, so the third form goes to a missing
        // path. The failure toast must name 404, and the report count stays at 1.
        System.setProperty("app.feedback.url", servers.url("/nowhere"));
        a.binding.feedbackButton.performClick();
        form = dialog();
        ((EditText) ((ViewGroup) ((ViewGroup) shadowOf(form).getView()).getChildAt(0)).getChildAt(2)).setText("x");
        click(form, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(a.getString(R.string.feedback_failed, "")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(1, servers.reports.size());
    }

    @Test
    public void manualUpdateCheck() throws Exception {
        // With the servers stopped, the manual check ends in the failure toast.
        stopServers();
        a.binding.updateButton.performClick();
        idleUntilToast(a.getString(R.string.update_check_failed));

        servers = serve("1.2.0", "修复闪退");
        a.binding.updateButton.performClick();
        idleUntil(() -> title(dialog()).equals(a.getString(R.string.update_title)));
        assertTrue(message(dialog()).contains("修复闪退"));
        // The remote version is remembered once a newer one is shown.
        assertEquals("1.2.0", a.getSharedPreferences("pureview_update", 0).getString("last_remote_version", null));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the download page through an ACTION_VIEW intent.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://update.example/download", browser.getDataString());

        // Serving a version equal to the app's gives the already-latest dialog, because isNewer on
        // equal versions is false.
        serve("1.0.0", "");
        a.binding.updateButton.performClick();
        idleUntil(() -> title(dialog()).equals(a.getString(R.string.update_already_latest_title)));
        assertEquals(a.getString(R.string.update_already_latest, "1.0.0", "1.0.0"), message(dialog()));
    }

    @Test
    public void updateNoticeAtStartUntilNeverNotify() throws Exception {
        serve("2.0", "新功能");
        MainActivity b = launch(true);
        idleUntil(() -> title(dialog()).equals(b.getString(R.string.update_title)));
        AlertDialog notice = dialog();
        assertTrue(message(notice).contains(b.getString(R.string.update_new_version, "2.0")));
        // The neutral button stores notify_update as false, so onCreate skips the check on later
        // launches.
        click(notice, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(b.getSharedPreferences("pureview_update", 0).getBoolean("notify_update", true));

        launch(true);
        // The sleep and idle give any launch check time to finish. The same notice still being the
        // latest dialog proves that no new one was shown.
        Thread.sleep(300);
        idleUntil(() -> true);
        assertSame(notice, dialog());
    }

    @Test
    public void activationAgainstRefusingLicenceServer() throws Exception {
        a.binding.activateButton.performClick();
        AlertDialog activation = dialog();
        String fp = LicenseManager.deviceId();
        // The activation dialog shows the device id, and its neutral button copies the id to the
        // clipboard.
        assertTrue(texts(shadowOf(activation).getView()).contains(fp));
        click(activation, AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(fp, cm.getPrimaryClip().getItemAt(0).getText().toString());

        verify();
        idleUntil(() -> title(dialog()).equals(a.getString(R.string.activate_failed)));
        // The server's refusal gives the failure title with the not-authorized message.
        assertEquals(a.getString(R.string.license_not_authorized), message(dialog()));

        System.setProperty("app.license.url", servers.url("/nowhere"));
        verify();
        // A missing path gives the service-unavailable message with the 404 code.
        idleUntil(() -> message(dialog()).equals(a.getString(R.string.license_service_unavailable, 404)));

        stopServers();
        verify();
        idleUntil(() -> message(dialog()).startsWith(a.getString(R.string.license_network_error, "")));

        LicenseManager.prefs.edit().putBoolean("purchased", true).apply();
        verify();
        // A stored purchase flag succeeds even though the servers are stopped at this point.
        idleUntil(() -> message(dialog()).equals(a.getString(R.string.license_local_cached)));
        assertEquals(a.getString(R.string.activate_success), title(dialog()));
    }

    /**
     * Opens activation and confirms it, the step that each licence check repeats.
     */
    void verify() {
        a.binding.activateButton.performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }
}
