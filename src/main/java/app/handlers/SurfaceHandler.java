/*
 * Wraps one-argument callbacks whose argument type depends on the kind chosen at construction: an
 * error text for kind 0, a Surface for kind 1, and an Integer string resource id for any other
 * kind. The first two expect the context to be a MainActivity and update its status line or its
 * camera controller.
 */
package app.handlers;

import android.content.Context;
import android.view.Surface;

import app.usb.UvcPreviewController;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.kyeo.pureview.MainActivity;
import com.kyeo.pureview.R;

public final class SurfaceHandler implements Function1<Object, Object> {
    public final int kind;
    public final Context context;

    public SurfaceHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int kind = this.kind;
        Context context = this.context;
        switch (kind) {
            case 0:
                String errorMsg = (String) obj;
                MainActivity mainActivity = (MainActivity) context;
                String string = mainActivity.getString(R.string.status_error, errorMsg);
                mainActivity.showStatus(string, true);
                return Unit.INSTANCE;
            case 1:
                Surface surface = (Surface) obj;
                MainActivity mainActivity2 = (MainActivity) context;
                UvcPreviewController uvcPreviewController = mainActivity2.cameraManager;
                uvcPreviewController.previewSurface = surface;
                // A preview starts only when none is running and the user has not paused it;
                // PauseToggleListener sets previewPending while paused, so a new surface does not
                // override a pause.
                if (!uvcPreviewController.previewing && !uvcPreviewController.previewPending) {
                    uvcPreviewController.startPreview();
                }
                return Unit.INSTANCE;
            default:
                // Resolves the resource id through the context and returns the text, the only
                // branch with a non-void result.
                return context.getString(((Integer) obj).intValue());
        }
    }
}
