/*
 * Turns each push delivered by GCMBaseIntentService into a status-bar notification: the JSON in
 * the message extra becomes an ObjNotification, which the shared NotificationUtils posts. A
 * payload that fails to parse is logged and dropped.
 */
package com.lorlavex.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/** Shows the push, a JSON object in the "message" extra, as a notification. */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String payload = intent.getStringExtra(Notification.EXTRA_MESSAGE);
		ObjNotification dto = null;
		// Any exception while building or parsing the JSON leaves dto null, so the null check
		// below covers every parse failure.
		try {
			dto = ObjNotification.parserObjNotification(new JSONObject(payload));
		} catch (Exception e) {
		}
		if (dto == null) {
			Log.e(Notification.TAG_GCM, "Push does not parse: " + payload);
			return;
		}
		NotificationUtils.with(context).showNotification(dto.getMessage(), null, dto.getTitle(),
				System.currentTimeMillis(), null, dto.getID(), dto.getID(), context, dto);
	}
}
