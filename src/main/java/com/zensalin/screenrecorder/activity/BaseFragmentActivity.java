package com.zensalin.screenrecorder.activity;

/**
 * Base of the app's screens: each can switch its language.
 */
public abstract class BaseFragmentActivity extends LocalizationActivity {
}
