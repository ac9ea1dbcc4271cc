/*
 * Stand-in for GCMBaseIntentService of Google's GCM client library, which no package registry
 * serves: an IntentService that hands each intent it is started with to onMessage, as GCM does
 * with a push. Only what this app's GCMIntentService uses.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// Every intent goes to onMessage here, unlike GCM, which dispatches by action.
		onMessage(getApplicationContext(), intent);
	}

	protected abstract void onMessage(Context context, Intent intent);
}
