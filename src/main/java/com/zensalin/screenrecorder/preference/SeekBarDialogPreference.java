/*
 * A dialog preference that picks a percentage from 10 to 100 with a seek bar and stores it as an
 * int. The bar runs from 0 to 90, and every conversion adds or subtracts offset. onBindDialogView
 * shows the persisted value, the label follows drags, and onDialogClosed saves progress plus
 * offset on OK. When the preference is not persisted, PreferenceSaveState carries the raw bar
 * position through recreation.
 */
package com.zensalin.screenrecorder.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensalin.screenrecorder.R;

public class SeekBarDialogPreference extends DialogPreference {

    private final int defaultValue = 20;
    /**
     * The shift between bar position and stored value, which keeps the smallest storable value at
     * 10.
     */
    private final int offset = 10;
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View v) {
        seekBar = v.findViewById(R.id.fontSizeSeekBar);
        valueText = v.findViewById(R.id.fontSizeTextView);

        // A maximum of 90 plus the offset of 10 caps the stored value at 100.
        seekBar.setMax(90);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {
                valueText.setText((newProgress + offset) + "%");
            }
        });

        updateView(getPersistedInt(defaultValue));

        super.onBindDialogView(v);
    }

    private void updateView(int newInt) {
        // Example: a stored 20 puts the bar at 10 and the label reads 20%.
        seekBar.setProgress(newInt - offset);
        valueText.setText(newInt + "%");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Example: with the bar at 45, OK stores 55 once the change listener accepts it; cancel
        // stores nothing.
        if (positiveResult && callChangeListener(offset + seekBar.getProgress())) {
            persistInt(offset + seekBar.getProgress());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, defaultValue);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this class's own state is unwrapped; null or any other state goes to the base
        // class.
        if (state == null || !state.getClass().equals(PreferenceSaveState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        PreferenceSaveState s = (PreferenceSaveState) state;
        super.onRestoreInstanceState(s.getSuperState());
        seekBar.setProgress(s.progress);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // A persisted value already lives in SharedPreferences, so only the base state is
        // returned.
        if (isPersistent())
            return parcelable;

        PreferenceSaveState s = new PreferenceSaveState(parcelable);
        // Saved without the offset, to match the raw setProgress call in onRestoreInstanceState.
        s.progress = seekBar.getProgress();
        return s;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            getPersistedInt(this.defaultValue);
        } else {
            // When not restoring, the XML default, or 20 if none is given, is written if this
            // preference persists.
            int newInt = (Integer) defaultValue;
            if (shouldPersist())
                persistInt(newInt);
        }
    }

    private static class PreferenceSaveState extends BaseSavedState {
        public static final Creator<PreferenceSaveState> CREATOR = new Creator<PreferenceSaveState>() {
            @Override
            public PreferenceSaveState createFromParcel(Parcel source) {
                return new PreferenceSaveState(source);
            }

            @Override
            public PreferenceSaveState[] newArray(int size) {
                return new PreferenceSaveState[size];
            }
        };
        /**
         * Raw bar position, parceled after the base state and read back in the same order.
         */
        int progress;

        private PreferenceSaveState(Parcelable state) {
            super(state);
        }

        private PreferenceSaveState(Parcel source) {
            super(source);
            progress = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
        }
    }
}
