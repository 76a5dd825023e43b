/*
 * Holds an audio recorder, an audio player and a worker thread, and stop() tears all of them down.
 * Only the application context is kept, so the bridge holds no reference to the activity passed
 * in.
 */
package app.usb;

import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.kyeo.pureview.MainActivity;

public final class UsbAudioBridge {

    public static final int[] SAMPLE_RATES = {48000, 44100, 32000, 16000};

    public final Context context;

    public volatile boolean isRunning;
    public Thread thread;
    public AudioRecord recorder;
    public AudioTrack player;

    public UsbAudioBridge(MainActivity activity) {
        this.context = activity.getApplicationContext();
    }

    public final void stop() {
        // Returns early only when not running and no recorder is held, so repeat calls do nothing.
        if (!isRunning && recorder == null) return;
        isRunning = false;
        try {
            // isRunning is cleared first and the join waits at most 500 ms, so stop never blocks
            // longer than that on the worker, even if it has not ended.
            Thread t = thread;
            if (t != null) t.join(500);
        } catch (Exception e) {
        }
        thread = null;

        try {
            // Each stop and release sits in its own try, so one failing call still lets the rest
            // run and the fields get nulled.
            AudioRecord r = recorder;
            if (r != null) r.stop();
        } catch (Exception e) {
        }

        try {
            AudioRecord r = recorder;
            if (r != null) r.release();
        } catch (Exception e) {
        }

        recorder = null;

        try {
            AudioTrack t = player;
            if (t != null) t.stop();
        } catch (Exception e) {
        }

        try {
            AudioTrack t = player;
            if (t != null) t.release();
        } catch (Exception e) {
        }

        player = null;
        Log.i("UsbAudioPlayer", "audio bridge stopped");
    }
}
