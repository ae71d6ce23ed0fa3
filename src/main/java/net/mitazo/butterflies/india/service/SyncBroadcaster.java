/*
 * Builds the sync-status intents that StatusReceiver reads and sends them through the app-local
 * broadcast manager. sendState and sendResult fill in null for their missing parts and funnel into
 * sendResultWithLog, so a subclass overriding that one method sees every state and result
 * broadcast. sendProgress builds its own IN_PROGRESS intent and bypasses it.
 */
package net.mitazo.butterflies.india.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.mitazo.butterflies.india.notification.AuthApi;

public class SyncBroadcaster {

	private LocalBroadcastManager manager;

	public SyncBroadcaster(Context context) {
		this.manager = LocalBroadcastManager.getInstance(context);
	}

	public void sendState(AuthApi.SyncState state) {
		this.sendResult(state, null);
	}

	public void sendResult(AuthApi.SyncState state, AuthApi.SyncResult result) {
		this.sendResultWithLog(state, result, null);
	}

	public void sendResultWithLog(AuthApi.SyncState state, AuthApi.SyncResult result, String log) {
		Intent intent = new Intent();
		intent.setAction("com.tordanor.BROADCAST");
		intent.putExtra("com.tordanor.STATE", state.name());
		// STATUS is left out when null, and LOG when null or empty, so the receiver then reads
		// them as null.
		if (result != null) {
			intent.putExtra("com.tordanor.STATUS", result.name());
		}

		if (!TextUtils.isEmpty(log)) {
			intent.putExtra("com.tordanor.LOG", log);
		}

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		manager.sendBroadcast(intent);
	}

	public void sendProgress(String message) {
		Intent intent = new Intent();
		intent.setAction("com.tordanor.BROADCAST");
		intent.putExtra("com.tordanor.STATE", AuthApi.SyncState.IN_PROGRESS.name());
		intent.putExtra("com.tordanor.LOG", message);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		manager.sendBroadcast(intent);
	}
}
