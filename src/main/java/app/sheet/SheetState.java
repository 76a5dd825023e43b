/*
 * Saves and restores five settings of a BottomSheetBehavior through a Parcel. One constructor
 * copies them from a live behavior. writeToParcel writes them after the superclass state, and the
 * Parcel constructor reads them back in that same order.
 */
package app.sheet;

import app.parcel.StateCreator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SheetState extends AbsSavedState {
   public static final Parcelable.Creator<SheetState> CREATOR = new StateCreator(6);
   public final boolean fitToContents;
   public final boolean hideable;
   public final int peekHeight;
   public final boolean skipCollapsed;
   public final int sheetState;

   /**
    * Must read in exactly writeToParcel's order (sheetState, peekHeight, hideable, fitToContents,
    * skipCollapsed), after super has consumed its own part; reordering either side shifts every
    * later field.
    */
   public SheetState(Parcel parcel, ClassLoader loader) {
      super(parcel, loader);
      this.sheetState = parcel.readInt();
      this.peekHeight = parcel.readInt();
      boolean flag;
      // Booleans travel as ints, and only 1 reads as true, so a stored 0 or any other value gives
      // false.
      if (parcel.readInt() == 1) {
         flag = true;
      } else {
         flag = false;
      }

      this.hideable = flag;
      if (parcel.readInt() == 1) {
         flag = true;
      } else {
         flag = false;
      }

      this.fitToContents = flag;
      if (parcel.readInt() == 1) {
         flag = true;
      } else {
         flag = false;
      }

      this.skipCollapsed = flag;
   }

   public SheetState(BottomSheetBehavior behavior) {
      // Uses the empty superstate because no other saved state is wrapped here.
      super(AbsSavedState.EMPTY_STATE);
      this.sheetState = behavior.getState();
      this.peekHeight = behavior.getPeekHeight();
      this.hideable = behavior.isHideable();
      this.fitToContents = behavior.isFitToContents();
      this.skipCollapsed = behavior.getSkipCollapsed();
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeInt(this.sheetState);
      parcel.writeInt(this.peekHeight);
      // Each flag is written as 1 or 0, the encoding the Parcel constructor expects.
      byte value;
      if (this.hideable) {
         value = 1;
      } else {
         value = 0;
      }

      parcel.writeInt(value);
      if (this.fitToContents) {
         value = 1;
      } else {
         value = 0;
      }

      parcel.writeInt(value);
      if (this.skipCollapsed) {
         value = 1;
      } else {
         value = 0;
      }

      parcel.writeInt(value);
   }
}
