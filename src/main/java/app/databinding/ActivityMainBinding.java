/*
 * View binding of res/layout/activity_main.xml, written by hand in the form the view binding
 * generator gives: one field a view with an id, bound from an inflated root.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyeo.pureview.R;

/**
 * Each view is looked up once when the binding is made, so MainActivity and the tests reach views
 * through these final fields.
 */
public final class ActivityMainBinding {
    /**
     * Private, and handed out only by getRoot, which MainActivity passes to setContentView.
     */
    private final FrameLayout rootView;
    public final SurfaceView previewView;
    /**
     * CameraTest expects this hint GONE while a camera streams and VISIBLE after the camera is
     * unplugged.
     */
    public final TextView disconnectedHint;
    public final LinearLayout previewBar;
    public final TextView statusText;
    public final LinearLayout subPanel;
    public final TextView licenseText;
    /**
     * Successive menuButton clicks show and hide it in CameraTest, and panel mode hides it.
     */
    public final LinearLayout menuPanel;
    public final Button activateButton;
    public final Button aboutButton;
    public final Button feedbackButton;
    public final Button updateButton;
    public final Button usageButton;
    public final LinearLayout controlsBar;
    public final Button audioButton;
    public final Button resolutionButton;
    public final Button pauseButton;
    public final Button panelButton;
    public final Button menuButton;

    /**
     * Private, so bindings come only from inflate or bind. findViewById returns null for an id the
     * layout lacks, which leaves that field null.
     */
    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.previewView = rootView.findViewById(R.id.previewView);
        this.disconnectedHint = rootView.findViewById(R.id.disconnectedHint);
        this.previewBar = rootView.findViewById(R.id.previewBar);
        this.statusText = rootView.findViewById(R.id.statusText);
        this.subPanel = rootView.findViewById(R.id.subPanel);
        this.licenseText = rootView.findViewById(R.id.licenseText);
        this.menuPanel = rootView.findViewById(R.id.menuPanel);
        this.activateButton = rootView.findViewById(R.id.activateButton);
        this.aboutButton = rootView.findViewById(R.id.aboutButton);
        this.feedbackButton = rootView.findViewById(R.id.feedbackButton);
        this.updateButton = rootView.findViewById(R.id.updateButton);
        this.usageButton = rootView.findViewById(R.id.usageButton);
        this.controlsBar = rootView.findViewById(R.id.controlsBar);
        this.audioButton = rootView.findViewById(R.id.audioButton);
        this.resolutionButton = rootView.findViewById(R.id.resolutionButton);
        this.pauseButton = rootView.findViewById(R.id.pauseButton);
        this.panelButton = rootView.findViewById(R.id.panelButton);
        this.menuButton = rootView.findViewById(R.id.menuButton);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and attachToRoot false, so the view comes back detached and the
        // caller must add it, as setContentView does.
        return bind(inflater.inflate(R.layout.activity_main, null, false));
    }

    public static ActivityMainBinding bind(View rootView) {
        // The cast requires the layout's root to be a FrameLayout; any other root throws
        // ClassCastException here.
        return new ActivityMainBinding((FrameLayout) rootView);
    }
}
