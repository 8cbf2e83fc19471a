/*
 * Shows a single FAQ entry passed in the intent as a parcelable under "faq", rendering its
 * question and answer from HTML below a toolbar titled with the help-center string. If the extra
 * is missing, the text views keep what the layout gives them.
 */
package com.zensalin.screenrecorder.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.model.FAQ;

public class HelpDetailActivity extends AdFragmentActivity {
	/**
	 * From API 24 the flags overload with compact mode is used; older devices use the
	 * single-argument form.
	 */
	private void setHtmlText(TextView textView, String htmlText) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			textView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
		else
			textView.setText(Html.fromHtml(htmlText));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.help_center);
		}

		FAQ faq = getIntent().getParcelableExtra("faq");
		if (faq != null) {
			setHtmlText(findViewById(R.id.question), faq.question);
			setHtmlText(findViewById(R.id.answer), faq.answer);
		}
	}
}
