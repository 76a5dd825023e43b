/*
 * Rebuilds a saved view state from a Parcel. Kind 6 is SheetState, the only kind the app saves.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.sheet.SheetState;

public final class StateCreator implements Parcelable.ClassLoaderCreator<SheetState> {
    public final int kind;

    public StateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public SheetState createFromParcel(Parcel parcel, ClassLoader loader) {
        return new SheetState(parcel, loader);
    }

    @Override
    public SheetState createFromParcel(Parcel parcel) {
        return new SheetState(parcel, null);
    }

    @Override
    public SheetState[] newArray(int size) {
        return new SheetState[size];
    }
}
