/*
 * Holds a list position and an offset, and parcels them as two ints with the position first.
 */
package com.quabetor.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list's first visible row and its offset from the top.
 */
public class ItemListPosition implements Parcelable {
    public static final Creator<ItemListPosition> CREATOR = new Creator<ItemListPosition>() {
        public ItemListPosition createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readInt fills position and the
            // second fills offset, matching the order writeToParcel uses.
            return new ItemListPosition(source.readInt(), source.readInt());
        }

        public ItemListPosition[] newArray(int size) {
            return new ItemListPosition[size];
        }
    };

    public int position;
    public int offset;

    public ItemListPosition(int position, int offset) {
        this.position = position;
        this.offset = offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(offset);
    }
}
