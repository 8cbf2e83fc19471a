/*
 * An mp4parser text track Line that also implements Parcelable, writing from, to and text in that
 * order.
 */
package com.zensalin.screenrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

/**
 * A text track line that survives the fragment's saved state.
 */
public class Subtitle extends TextTrackImpl.Line implements Parcelable {
    public static final Creator<Subtitle> CREATOR = new Creator<Subtitle>() {
        public Subtitle createFromParcel(Parcel source) {
            // The constructor's arguments are read left to right, so the two longs fill from and
            // to in the order writeToParcel wrote them.
            return new Subtitle(source.readLong(), source.readLong(), source.readString());
        }

        public Subtitle[] newArray(int size) {
            return new Subtitle[size];
        }
    };

    public Subtitle(long from, long to, String text) {
        super(from, to, text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getFrom());
        dest.writeLong(getTo());
        dest.writeString(getText());
    }
}
