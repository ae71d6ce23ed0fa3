/*
 * Replaces the local record database with a newer published version on a background task and
 * reports progress through an UpdateListener. update compares the remote version from
 * ConnectivityUtil with the one saved in DatabaseSettings. If the remote one is newer, it posts a
 * status text and starts LoadTask; otherwise it calls onDone at once. LoadTask copies and cleans
 * the database and then clears Glide's caches. Back on the main thread, it saves the new version
 * and clears stored counts only on success, and shows a toast on failure.
 */
package net.mitazo.butterflies.india.database;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.util.ConnectivityUtil;
import common.base.app.util.DatabaseSettings;
import com.bumptech.glide.Glide;

import net.mitazo.butterflies.india.MainApplication;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class DatabaseUpdater {
	private static UpdateListener NO_OP_LISTENER = new UpdateListener() {
		@Override
		public void onStatus(String status) {
		}

		@Override
		public void onDone() {
		}
	};

	private UpdateListener listener = NO_OP_LISTENER;
	private LoadTask loadTask = null;
	private Context context = MainApplication.getAppContext();

	public DatabaseUpdater(UpdateListener listener) {
		this.listener = listener;
	}

	public void update() {
		// A non-null task means an update is already running, so a second call returns without
		// telling its listener anything.
		if (loadTask != null) {
			return;
		}

		int remoteDbVersion = ConnectivityUtil.getLatestDatabaseVersion(context);

		if (remoteDbVersion > DatabaseSettings.getInstance().getDatabaseVersion()) {
			// We need to update
			listener.onStatus(context.getString(R.string.updating_db));
			loadTask = new LoadTask();
			loadTask.execute(remoteDbVersion);
		}
		else {
			listener.onDone();
		}
	}

	private class LoadTask extends AsyncTask<Integer, Void, Boolean> {
		private Integer dbVersion;

		@Override
		protected Boolean doInBackground(Integer... versions) {
			// Kept on the task so that onPostExecute saves exactly the version that was loaded.
			dbVersion = versions[0];
			boolean success = false;
			try {
				RecordDatabase db = RecordDatabase.getInstance(context);
				db.copyDatabase();
				db.cleanupSightings();
				db.fixSourceUrls();
				success = true;
			}
			catch (Exception e) {
			}

			// Runs even when the copy failed, and an error here does not change the result.
			try {
				Glide.get(context).clearDiskCache();
				Glide.get(context).clearMemory();
			}
			catch (Exception e) {
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			loadTask = null;
			if (success) {
				AppPreferences.getInstance().clearCounts();
				DatabaseSettings.getInstance().setDatabaseVersion(dbVersion);
			}
			else {
				Toast.makeText(context, context.getString(R.string.app_name) + " DB Load Failed", Toast.LENGTH_SHORT).show();
			}
			// The listener is told in both cases, so a caller waiting for the update goes on.
			listener.onDone();
		}

		@Override
		protected void onCancelled() {
			loadTask = null;
		}
	}

	public interface UpdateListener {
		void onStatus(String text);

		void onDone();
	}
}
