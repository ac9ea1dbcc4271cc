/*
 * Robolectric tests of push registration and of the Notification helpers. Registration tests start
 * AdsActivity as the launcher does and wait for the result broadcast. With a PushServer on the
 * LINK_API port, the device is stored on the server, the GCM "on server" mark is set, and the
 * registration id and start time are saved. With no server, the error message formatted with 5
 * arrives and nothing is saved. Other tests cover unregistering, the wake lock taken while a
 * message is handled, typed key storage, device name formatting, and picking and loading a
 * density-specific asset.
 */
package com.lorlavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gcm.GCMRegistrar;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static PushServer startServer() throws Exception {
		// Binding the port named in LINK_API makes the app's requests reach this server.
		return new PushServer(URI.create(Notification.LINK_API).getPort());
	}

	/** Starts the app as the launcher does and waits until it has registered or given up. */
	private List<String> startApp() throws InterruptedException {
		// The listener is registered before the activity starts so that the outcome broadcast is
		// recorded.
		List<String> messages = Start.listen(context);
		Robolectric.buildActivity(AdsActivity.class).setup();
		// This idles the main looper until success or the final error arrives, for at most 60
		// seconds.
		Start.awaitRegistration(messages);
		return messages;
	}

	@Test
	public void startRegistersDeviceOnServer() throws Exception {
		PushServer server = startServer();
		try {
			List<String> messages = startApp();
			assertTrue(messages.contains(Notification.SERVER_REGISTERED));
			String regId = Notification.getKey(context, Notification.KEY_DEVICE_REG_ID, "");
			assertEquals(GCMRegistrar.getRegistrationId(context), regId);
			assertTrue(GCMRegistrar.isRegisteredOnServer(context));
			Map<String, String> device = server.device(regId);
			assertEquals("com.lorlavex.android", device.get("PackageName"));
			assertEquals(Notification.getDeviceName(), device.get("DeviceName"));
			// The sign is 64 characters, the length of a SHA-256 digest in hex.
			assertEquals(64, device.get("Sign").length());
			// The time the server recorded for the first registration, in epoch seconds, must
			// equal what the app saved under KEY_TIME_START_ADS.
			assertEquals(Integer.parseInt(device.get("time")), Notification.getKey(context, Notification.KEY_TIME_START_ADS, 0));
		} finally {
			server.stop();
		}
	}

	@Test
	public void registrationWithoutServerReportsError() throws Exception {
		List<String> messages = startApp();
		// No server listens, so registration ends with the error message. The device is not marked
		// registered and no id is saved.
		assertTrue(messages.contains(String.format(Notification.SERVER_REGISTERED_ERROR, 5)));
		assertFalse(GCMRegistrar.isRegisteredOnServer(context));
		assertEquals("", Notification.getKey(context, Notification.KEY_DEVICE_REG_ID, ""));
	}

	@Test
	public void unregisterRemovesDeviceFromServer() throws Exception {
		PushServer server = startServer();
		try {
			startApp();
			String regId = GCMRegistrar.getRegistrationId(context);
			// A fresh listener, so only broadcasts from unregistering are checked.
			List<String> messages = Start.listen(context);
			Notification.unregisterServer(context, regId);
			// Unregistering finishes asynchronously. The loop idles the looper up to 500 times 20
			// ms, about 10 seconds, until the server drops the device.
			for (int i = 0; i < 500 && server.device(regId) != null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// One more idle lets main-looper work queued after the removal run before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(server.device(regId));
			assertFalse(GCMRegistrar.isRegisteredOnServer(context));
			assertTrue(messages.contains(Notification.SERVER_UNREGISTERED));
		} finally {
			server.stop();
		}
	}

	@Test
	public void displayMessageTakesAndReleasesWakeLock() {
		// displayMessage only reaches the receiver once it is registered, and the idle below
		// delivers the broadcast.
		context.registerReceiver(Notification.mHandleMessageReceiver,
				new IntentFilter(Notification.DISPLAY_MESSAGE_ACTION));
		Notification.displayMessage(context, "hello");
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(wakeLock);
		// The receiver took a wake lock and had released it by the time the broadcast was handled.
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void keysAreSavedByType() {
		Notification.saveKey(context, "s", "text");
		// 1L << 40 does not fit in an int, so the long value must be stored and read without going
		// through the int path.
		Notification.saveKey(context, "l", 1L << 40);
		Notification.saveKey(context, "i", 7);
		assertEquals("text", Notification.getKey(context, "s", ""));
		assertEquals(1L << 40, Notification.getKey(context, "l", 0L));
		assertEquals(7, Notification.getKey(context, "i", 0));
		// A missing key returns the given default.
		assertEquals(3, Notification.getKey(context, "missing", 3));
	}

	@Test
	public void deviceNameJoinsManufacturerAndModel() {
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G900");
		// The manufacturer is capitalised and placed before the model.
		assertEquals("Samsung SM-G900", Notification.getDeviceName());
		ShadowBuild.setModel("samsung galaxy");
		// When the model already starts with the manufacturer, only the model is shown, with its
		// first letter capitalised.
		assertEquals("Samsung galaxy", Notification.getDeviceName());
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void iconFileForLowDensity() {
		assertEquals("l", AdsActivity.getFileDPI(context, "l", "m", "h", "x"));
		// A missing asset gives null instead of an IOException.
		assertNull(AdsActivity.loadDataFromAssets("missing.png", context));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void iconFileForExtraHighDensity() {
		String name = AdsActivity.getFileDPI(context, "ldpi_icon_light_launch", "mdpi_icon_light_launch.png",
				"hdpi_icon_light_launch.png", "xhdpi_icon_light_launch.png");
		assertEquals("xhdpi_icon_light_launch.png", name);
		// The chosen xhdpi file must be present among the assets the tests run with.
		assertNotNull(AdsActivity.loadDataFromAssets(name, context));
	}
}
