package app.model;

import android.content.Intent;

/**
 * Pairs the Intent of a screen-capture grant with the result code it came back with.
 */
public class IntentRequest {

    public Intent intent;
    public int resultCode;

}
