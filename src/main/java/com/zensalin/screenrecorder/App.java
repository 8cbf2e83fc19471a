/*
 * Keeps a static reference to the Application, set in onCreate, and holds the latest result code
 * and intent passed to setIntentRequest for later reads through getIntentRequest.
 */
package com.zensalin.screenrecorder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.model.IntentRequest;

public class App extends Application {

    /**
     * Null until onCreate runs, so getInstance and getContext both return null before then.
     */
    private static App mInstance = null;
    private IntentRequest intentRequest;

    public static App getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return mInstance;
    }

    public IntentRequest getIntentRequest() {
        return intentRequest;
    }

    /**
     * Each call replaces the stored request with a new object rather than updating the old one.
     */
    public void setIntentRequest(int resultCode, Intent data) {
        intentRequest = new IntentRequest();
        intentRequest.intent = data;
        intentRequest.resultCode = resultCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
