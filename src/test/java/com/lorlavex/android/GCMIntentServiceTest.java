/*
 * Robolectric tests that deliver push payloads to GCMIntentService the way GCM starts it. They
 * check what lands in the shadow NotificationManager: title, text, small icon, the tap intent
 * chosen by Type, truncation of long text, payloads with missing keys, and deletion of single or
 * all notifications. One test follows a tap into AdsActivity and runs it against a local
 * PushServer so that its registration can finish.
 */
package com.lorlavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * Every payload carries this link unless a test overrides it, and the tap intents are compared
	 * against it.
	 */
	private static final String LINK = "https://example.org/offer";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow sees what NotificationUtils posted, so getNotification(id) and size() read the
	 * real results.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Each test has a new application, so the NotificationUtils kept for the last one goes. */
	@Before
	public void forgetNotificationUtils() throws Exception {
		// The singleton field is looked up by name, so renaming it in NotificationUtils makes
		// every test here fail at setup.
		Field instance = NotificationUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the receiver argument is null.
		instance.set(null, null);
	}

	private static JSONObject payload(int id) throws Exception {
		// The default is Type 1. Tests change single keys with put, which replaces the value, or
		// with remove.
		return new JSONObject().put("ID", id).put("Icon", "").put("Link", LINK).put("Title", "Sale")
				.put("Content", "Half price today").put("Package", "com.example").put("Amount", "1").put("Type", 1);
	}

	/** Delivers the push to GCMIntentService as GCM starts it. */
	private void push(JSONObject payload) {
		Intent intent = new Intent(context, GCMIntentService.class)
				.putExtra(Notification.EXTRA_MESSAGE, payload.toString());
		// create() and then handleIntent() run onHandleIntent on the test thread, so the
		// notification already exists when push returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private Intent tap(int id) {
		// This unwraps the Intent stored in the notification's PendingIntent, the one that a tap
		// would send.
		return shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
	}

	@Test
	public void typeOnePushOpensLinkInViewer() throws Exception {
		push(payload(7));
		android.app.Notification posted = notifications.getNotification(7);
		assertEquals("Sale", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Half price today", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertNotNull(posted.getSmallIcon().loadDrawable(context));
		// For Type 1, the tap is an ACTION_VIEW with the link as its data.
		assertEquals(Intent.ACTION_VIEW, tap(7).getAction());
		assertEquals(LINK, tap(7).getDataString());
	}

	@Test
	public void typeTwoPushOpensLinkInAdsActivity() throws Exception {
		push(payload(8).put("Type", 2));
		Intent tap = tap(8);
		assertEquals(AdsActivity.class.getName(), tap.getComponent().getClassName());
		// The receiver is registered before the activity is built, so the broadcast with the
		// registration result cannot be missed.
		List<String> messages = Start.listen(context);
		// The server binds the port named in Notification.LINK_API, which is where the app sends
		// its registration.
		PushServer server = new PushServer(URI.create(Notification.LINK_API).getPort());
		AdsActivity activity = Robolectric.buildActivity(AdsActivity.class, tap).setup().get();
		Start.awaitRegistration(messages);
		server.stop();
		// The content view's first child is the WebView that the non-empty OpenLink branch
		// installed.
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(LINK, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void eachTypeTwoPushOpensItsOwnLink() throws Exception {
		push(payload(12).put("Type", 2));
		// The two pushes have distinct IDs. The checks below require that the second tap intent
		// does not overwrite the first one's extra.
		push(payload(13).put("Type", 2).put("Link", LINK + "/2"));
		assertEquals(LINK, tap(12).getStringExtra(AdsActivity.EXTRA_OPEN_LINK));
		assertEquals(LINK + "/2", tap(13).getStringExtra(AdsActivity.EXTRA_OPEN_LINK));
	}

	@Test
	public void longMessageIsCutWithWholeTextInBigStyle() throws Exception {
		String text = "0123456789012345678901234567890123456789 and more";
		push(payload(9).put("Content", text));
		android.app.Notification posted = notifications.getNotification(9);
		// The text is 49 characters long. The collapsed text is its first 35 characters plus
		// "...", while the big-text style keeps all 49.
		assertEquals(text.substring(0, 35) + "...", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertEquals(text, posted.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void payloadMissingKeyShowsNothingAndMissingTypeMeansViewer() throws Exception {
		JSONObject noLink = payload(10);
		noLink.remove("Link");
		push(noLink);
		// Without Link the payload does not parse, so nothing is posted.
		assertEquals(0, notifications.size());
		JSONObject noType = payload(11);
		noType.remove("Type");
		push(noType);
		// Without Type the push is still posted and opens in the viewer, as Type 1 does.
		assertEquals(Intent.ACTION_VIEW, tap(11).getAction());
	}

	@Test
	public void deleteNotificationThenDeleteAll() throws Exception {
		push(payload(1));
		push(payload(2));
		push(payload(3));
		// Repeated calls within one test return the same instance.
		assertSame(NotificationUtils.with(context), NotificationUtils.with(context));
		NotificationUtils.with(context).deleteNotification(2);
		// Deleting id 2 leaves ids 1 and 3.
		assertEquals(2, notifications.size());
		NotificationUtils.with(context).deleteAll();
		assertEquals(0, notifications.size());
	}
}
