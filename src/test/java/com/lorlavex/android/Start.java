package com.lorlavex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: AdsActivity run in Robolectric, its Android host, as the launcher starts
 * it (with -Dlink=URL as the "OpenLink" extra). It waits until registration on the push API has
 * ended and prints what the app did. Given -Dpayload=JSON, it then delivers that push to
 * GCMIntentService as GCM would and prints the notification posted and where tapping it leads.
 * Run with: mvn -q test -Dtest=Start [-Dlink=URL] [-Dpayload=JSON]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		List<String> messages = listen(context);
		// This uses the same action and category as the launcher.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, AdsActivity.class);
		if (System.getProperty("link") != null) {
			launch.putExtra(AdsActivity.EXTRA_OPEN_LINK, System.getProperty("link"));
		}
		AdsActivity activity = Robolectric.buildActivity(AdsActivity.class, launch).setup().get();
		// Registration ends after the activity is set up, so the output waits for it.
		awaitRegistration(messages);
		for (String message : messages) {
			System.out.println("broadcast: " + message);
		}
		System.out.println("registration id saved: "
				+ Notification.getKey(context, Notification.KEY_DEVICE_REG_ID, "(none)"));
		// A WebView is the first child only when a link was given; otherwise the child is the main
		// layout.
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		if (content instanceof WebView) {
			System.out.println("page shown: " + shadowOf((WebView) content).getLastLoadedUrl());
		}
		if (System.getProperty("payload") != null) {
			push(context, System.getProperty("payload"));
		}
	}

	private static void push(Context context, String payload) {
		Intent intent = new Intent(context, GCMIntentService.class).putExtra(Notification.EXTRA_MESSAGE, payload);
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty list means GCMIntentService dropped the push as unparseable.
		if (manager.getActiveNotifications().length == 0) {
			System.out.println("no notification posted: the push does not parse");
		}
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			android.app.Notification notification = posted.getNotification();
			System.out.println("notification " + posted.getId() + ": "
					+ notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | "
					+ notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
			if (notification.contentIntent != null) {
				Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
				// A component means AdsActivity gets the link as an extra. Otherwise the intent is
				// an ACTION_VIEW with the link as data.
				System.out.println("tapping it opens: " + (tap.getComponent() != null
						? tap.getComponent().getShortClassName() + " with OpenLink " + tap.getStringExtra(AdsActivity.EXTRA_OPEN_LINK)
						: tap.getAction() + " " + tap.getDataString()));
			}
		}
	}

	/** Collects the messages the app broadcasts with Notification.displayMessage. */
	static List<String> listen(Context context) {
		// CopyOnWriteArrayList lets callers iterate while broadcasts keep being added.
		List<String> messages = new CopyOnWriteArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				messages.add(intent.getStringExtra(Notification.EXTRA_MESSAGE));
			}
		}, new IntentFilter(Notification.DISPLAY_MESSAGE_ACTION));
		return messages;
	}

	/** Runs the main looper until registration has succeeded or given up. */
	static void awaitRegistration(List<String> messages) throws InterruptedException {
		// This is the exact message the app broadcasts when registration gives up.
		String failed = String.format(Notification.SERVER_REGISTERED_ERROR, 5);
		// After 60 s this returns quietly, leaving any check on the messages to fail.
		long deadline = System.currentTimeMillis() + 60000;
		while (!messages.contains(Notification.SERVER_REGISTERED) && !messages.contains(failed)
				&& System.currentTimeMillis() < deadline) {
			// Broadcasts sent from other threads wait on the main looper until it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
