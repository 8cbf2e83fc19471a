/*
 * Base activity that hands locale handling to a LocaleHelper and registers itself as the helper's
 * listener before the helper's onCreate runs. Both listener callbacks are empty here, so
 * subclasses override only the ones they need.
 */
package com.zensalin.screenrecorder.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import locale.LocaleHelper;
import locale.LocaleListener;

public class LocalizationActivity extends AppCompatActivity implements LocaleListener {
	private LocaleHelper localeDelegate = new LocaleHelper(this);

	/**
	 * Final, so subclasses always change language through the helper.
	 */
	public final void setLanguage(String language) {
		localeDelegate.setLanguage(language);
	}

	@Override
	public void onLocaleChanged() {
	}

	@Override
	public void onLocaleReset() {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		localeDelegate.setListener(this);
		localeDelegate.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		localeDelegate.onResume();
	}
}
