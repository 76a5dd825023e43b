package com.kyeo.pureview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/** Runs the app as it runs in its host: stand-in servers on loopback, MainActivity under Robolectric. */
final class TestSupport {
    static StandInServers servers;

    /** Starts the stand-in servers with the given release and points the app at them. */
    static StandInServers serve(String version, String changelog) throws IOException {
        stopServers();
        servers = new StandInServers(0, "{\"version\":\"" + version + "\",\"changelog\":\"" + changelog + "\"}");
        servers.pointApp();
        return servers;
    }

    /** The servers go down; the app still points at their address. */
    static void stopServers() {
        if (servers != null) servers.server.stop(0);
    }

    static MainActivity launch(boolean grantPermissions) {
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets main-thread coroutines and IO work run until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static void idleUntilToast(String text) throws InterruptedException {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** All text shown in a view tree, one line a TextView. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
