/*
 * A dialog preference that lets the user pick a percentage from 0 to 100 with a seek bar and
 * stores it as an int. onBindDialogView loads the persisted value into the bar and its label, and
 * the label follows every drag. onDialogClosed saves the bar position only on OK. When the
 * preference is not persisted, PreferenceSaveState carries the position through activity
 * recreation.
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

public class SeekBarCameraAlphaPreference extends DialogPreference {

    /**
     * Used both when nothing is stored yet and when the XML gives no android:defaultValue.
     */
    private final int defaultValue = 50;
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarCameraAlphaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View v) {
        seekBar = v.findViewById(R.id.fontSizeSeekBar);
        valueText = v.findViewById(R.id.fontSizeTextView);

        // The bar position is the stored value itself, so no conversion is needed; a stored 50
        // shows as progress 50 with the label 50%.
        seekBar.setMax(100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {
                valueText.setText(newProgress + "%");
            }
        });

        updateView(getPersistedInt(defaultValue));

        super.onBindDialogView(v);
    }

    private void updateView(int newInt) {
        seekBar.setProgress(newInt);
        valueText.setText(newInt + "%");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel, or a change listener that vetoes, leaves the stored value untouched.
        if (positiveResult && callChangeListener(seekBar.getProgress())) {
            persistInt(seekBar.getProgress());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, defaultValue);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state created by this class is unwrapped; null or any other state goes to the base
        // class unchanged.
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
        // A persisted value is already in SharedPreferences, so only the base state is needed.
        if (isPersistent())
            return parcelable;

        // Otherwise the current bar position is wrapped with the base state so it survives
        // recreation.
        PreferenceSaveState s = new PreferenceSaveState(parcelable);
        s.progress = seekBar.getProgress();
        return s;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            getPersistedInt(this.defaultValue);
        } else {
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
         * Raw seek bar progress, written after the base state and read back in the same order.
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
