/*
 * Shows either the app's own layout or, when launched with a non-empty OpenLink extra, a WebView
 * loading that address, and in both cases then starts push registration through
 * Notification.initPushNotification. The static helpers pick a density-specific file name and open
 * an asset by name.
 */
package com.lorlavex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class AdsActivity extends Activity {

	public static final String EXTRA_OPEN_LINK = "OpenLink";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String link = getIntent().getStringExtra(EXTRA_OPEN_LINK);
		// TextUtils.isEmpty is true for both null and "", so a plain launcher start without the
		// extra gets the layout.
		if (TextUtils.isEmpty(link)) {
			setContentView(R.layout.activity_auto_main);
		} else {
			WebView webView = new WebView(this);
			setContentView(webView);
			webView.loadUrl(link);
		}
		Notification.initPushNotification(this);
	}

	/** The one of the four names that fits the screen's density. */
	public static String getFileDPI(Context context, String ldpi, String mdpi, String hdpi, String xhdpi) {
		int density = context.getResources().getDisplayMetrics().densityDpi;
		// The bounds are inclusive: 160 dpi gives mdpi, 213 falls through to hdpi, and anything
		// above 240 gives xhdpi.
		if (density <= DisplayMetrics.DENSITY_LOW) {
			return ldpi;
		} else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
			return mdpi;
		} else if (density <= DisplayMetrics.DENSITY_HIGH) {
			return hdpi;
		}
		return xhdpi;
	}

	/** Opens the asset, or gives null when there is none under that name. */
	public static InputStream loadDataFromAssets(String fileName, Context context) {
		try {
			return context.getAssets().open(fileName);
		} catch (IOException e) {
			return null;
		}
	}
}
