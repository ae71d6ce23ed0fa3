/*
 * Turns sync-status broadcasts into calls on a StatusListener. onReceive reads the state name from
 * the intent and picks one callback. START calls onSyncStarted, IN_PROGRESS passes the log text to
 * onProgress, and any other state reads the result name and log for onComplete. Until setListener
 * is called, a listener that ignores every call is used.
 */
package net.mitazo.butterflies.india.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.mitazo.butterflies.india.notification.AuthApi;

public class StatusReceiver extends BroadcastReceiver {

	private StatusListener noOpListener = new StatusListener() {

		@Override
		public void onSyncStarted() {
			/* NO OP */
		}

		@Override
		public void onComplete(AuthApi.SyncResult result, String log) {
			/* NO OP */
		}

		@Override
		public void onProgress(String message) {
			/* NO OP */
		}
	};

	private StatusListener listener = noOpListener;

	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The STATE extra must hold the exact name of a SyncState constant. For any state past
		// START and IN_PROGRESS, STATUS must also hold a SyncResult name, while LOG may be absent
		// and then arrives as null.
		AuthApi.SyncState state = AuthApi.SyncState.valueOf(intent.getStringExtra("com.tordanor.STATE"));
		if(state == AuthApi.SyncState.START) {
			listener.onSyncStarted();
		} else if(state == AuthApi.SyncState.IN_PROGRESS) {
			String log = intent.getStringExtra("com.tordanor.LOG");
			listener.onProgress(log);
		} else {
			String log = intent.getStringExtra("com.tordanor.LOG");
			AuthApi.SyncResult result = AuthApi.SyncResult.valueOf(intent.getStringExtra("com.tordanor.STATUS"));
			listener.onComplete(result, log);
		}
	}

	public interface StatusListener {

		void onSyncStarted();

		void onComplete(AuthApi.SyncResult result, String log);

		void onProgress(String message);
	}

}
