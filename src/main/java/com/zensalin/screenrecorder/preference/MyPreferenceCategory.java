/*
 * A preference category that uses the app's own preference_category layout. Both constructors set
 * it, so categories built in code and from XML look the same.
 */
package com.zensalin.screenrecorder.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.zensalin.screenrecorder.R;

public class MyPreferenceCategory extends PreferenceCategory {

    public MyPreferenceCategory(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_category);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_category);
    }
}
