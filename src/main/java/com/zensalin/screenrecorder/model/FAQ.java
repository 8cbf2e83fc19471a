/*
 * Holds one question and its answer and makes the pair Parcelable. writeToParcel writes the
 * question and then the answer, and the private Parcel constructor must read them back in that
 * same order.
 */
package com.zensalin.screenrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FAQ implements Parcelable {

    public String question;
    public String answer;

    public FAQ() {}

    /**
     * Reads must follow the order of writeToParcel; swapping them would exchange question and
     * answer.
     */
    private FAQ(Parcel in) {
        question = in.readString();
        answer = in.readString();
    }

    public FAQ(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public static final Creator<FAQ> CREATOR = new Creator<FAQ>() {
        @Override
        public FAQ createFromParcel(Parcel in) {
            return new FAQ(in);
        }

        @Override
        public FAQ[] newArray(int size) {
            return new FAQ[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeString(answer);
    }
}
