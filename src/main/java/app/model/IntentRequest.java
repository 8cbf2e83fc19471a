package app.model;

import android.content.Intent;

/**
 * Pairs an Intent with the request code it is started under.
 */
public class IntentRequest {

    public Intent intent;
    public int requestCode;

}
