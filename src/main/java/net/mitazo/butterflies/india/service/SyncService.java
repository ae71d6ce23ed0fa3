/*
 * Runs a sync on the IntentService worker thread and blocks there until the remote-task chain
 * ends. The broadcaster made in onCreate reports START, progress and results to listeners such as
 * StatusReceiver. Its override counts down the latch on each COMPLETE broadcast, which is what
 * lets onHandleIntent return. A partial wake lock taken per intent keeps the device running
 * meanwhile. The steps read pending deletions and local checklists from RecordDatabase and the
 * user token from AppPreferences, and write back favorites, downloaded checklists, synced ids and
 * the last sync date.
 */
package net.mitazo.butterflies.india.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.remote.RemoteGetTask;
import app.remote.RemotePostTask;
import app.remote.RemoteResult;
import app.util.ConnectivityUtil;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.model.UserProfile;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.AuthApi;
import net.mitazo.butterflies.india.notification.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one sync as a chain of remote tasks, each started from the previous one's onPostExecute,
 * and onHandleIntent waits for the COMPLETE broadcast that ends it:
 * optional login, favorites delete, favorites set, checklist delete, checklist download, checklist
 * upload, then finishSync. Any failure or cancel ends the chain with a COMPLETE broadcast.
 */
public class SyncService extends IntentService {

	private RecordDatabase database;
	private SyncBroadcaster broadcaster;
	/**
	 * Each task field holds the running task of its step and is set back to null in that task's
	 * onPostExecute or onCancelled.
	 */
	private LoginTask loginTask = null;
	private FavoritesSetTask favoritesSetTask = null;
	private FavoritesDeleteTask favoritesDeleteTask = null;
	private ChecklistDeleteTask checklistDeleteTask = null;
	private ChecklistDownloadTask checklistDownloadTask = null;
	private ChecklistUploadTask checklistUploadTask = null;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created fresh with a count of one per intent; the first COMPLETE broadcast releases the
	 * waiting onHandleIntent.
	 */
	private CountDownLatch finished;
	/**
	 * Total and running number for the checklist upload, shown in progress messages; only
	 * uploadChecklists and startUpload change them.
	 */
	private int checklistCount = 0;
	private int uploadedCount = 0;

	public SyncService() {
		super("SyncService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Overriding sendResultWithLog catches every COMPLETE, since sendState and sendResult end
		// up there too; progress messages go through sendProgress and never count down.
		broadcaster = new SyncBroadcaster(this) {
			@Override
			public void sendResultWithLog(AuthApi.SyncState state, AuthApi.SyncResult result, String log) {
				super.sendResultWithLog(state, result, log);
				if (state == AuthApi.SyncState.COMPLETE) {
					finished.countDown();
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		// Runs once the service is stopping; the lock taken for the last intent is still held
		// until here, since onHandleIntent does not release it.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// START is broadcast before the latch exists, which causes no trouble because the override
		// only counts down on COMPLETE.
		broadcaster.sendState(AuthApi.SyncState.START);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The lock of an earlier intent is released before this one's is taken.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "butterflies:keepAlive");
		wakeLock.acquire();
		// Intents without the perform_user_check extra skip the login step and start at the
		// favorites delete.
		boolean verifyUser = intent.getBooleanExtra("perform_user_check", false);
		AppPreferences.init(this);
		database = RecordDatabase.getInstance(this);
		// The latch must exist before the chain starts, because every ending of the chain counts
		// it down.
		finished = new CountDownLatch(1);
		if (verifyUser) {
			verifyUser(this);
		} else {
			favoritesDeleteStart(this);
		}
		// The service and its wake lock stay until the chain has ended.
		try {
			finished.await();
		} catch (InterruptedException e) {
			// the service is going away
		}
	}

	/**
	 * Checks the stored user token against the login endpoint; LoginTask moves on to the favorites
	 * step only on success.
	 */
	private void verifyUser(Context context) {
		broadcaster.sendProgress(getString(R.string.label_verifying_user));
		this.loginTask = new LoginTask(context, AppPreferences.getInstance().getUserToken());
		this.loginTask.startLogin();
	}

	private void favoritesDeleteStart(Context context) {
		broadcaster.sendProgress(getString(R.string.label_sync_favorites));
		this.favoritesDeleteTask = new FavoritesDeleteTask(context, database.getDeletedFavoriteRecordIds());
		this.favoritesDeleteTask.startDelete();
	}

	private void deleteChecklists(Context context) {
		broadcaster.sendProgress(getString(R.string.label_delete_checklists));
		List<String> deletedChecklistIds = database.getDeletedChecklistExternalIds();
		// Entries equal to "-1" are dropped before the check, so a list such as ["12", "-1"] sends
		// only 12, and a list holding only "-1" entries skips the remote delete.
		deletedChecklistIds.removeAll(Collections.singleton("-1"));
		if (!deletedChecklistIds.isEmpty()) {
			checklistDeleteTask = new ChecklistDeleteTask(context, deletedChecklistIds);
			checklistDeleteTask.startDelete();
		} else {
			// Soft-deleted checklists are purged on this path and after a successful checklist
			// delete. After a failed delete they are left in place, but the download still runs.
			purgeDeletedChecklists();
			downloadChecklists(context);
		}
	}

	private void purgeDeletedChecklists() {
		// Removes the rows by the ids getDeletedChecklistIds returns, not by the external ids sent
		// in the delete request.
		List<String> ids = database.getDeletedChecklistIds();
		database.deleteChecklists(ids);
	}

	private void downloadChecklists(Context context) {
		broadcaster.sendProgress(getString(R.string.label_download_checklists));
		this.checklistDownloadTask = new ChecklistDownloadTask(context);
		checklistDownloadTask.startDownload();
	}

	private void uploadChecklists(Context context) {
		broadcaster.sendProgress(getString(R.string.label_fetch_checklists));
		// Each pair is a local checklist with its records; the list is handed to
		// ChecklistUploadTask, which removes one pair per request.
		List<Pair<Checklist, List<RecordSummary>>> groups = database.getGroupsWithItems();
		if (!groups.isEmpty()) {
			// Sets the total for the "n of m" progress message and restarts the count, which is
			// raised once per startUpload.
			checklistCount = groups.size();
			uploadedCount = 0;
			checklistUploadTask = new ChecklistUploadTask(context, groups);
			checklistUploadTask.startUpload();
		} else {
			finishSync();
		}
	}

	/**
	 * Builds the app name and version JSON sent with each checklist request; if accumulate throws,
	 * the fields added so far are still returned.
	 */
	private String buildParameters() {
		JSONObject object = new JSONObject();
		try {
			object.accumulate("AppName", "butterflies");
			object.accumulate("VersionCode", ConnectivityUtil.getVersionCode(this));
			object.accumulate("VersionName", ConnectivityUtil.getVersionName(this));
		} catch (JSONException e) {
			// do nothing
		}

		return object.toString();
	}

	/**
	 * The only place that sends SUCCESS: it stores the current time in the given pattern as the
	 * last sync date, then its COMPLETE broadcast releases onHandleIntent.
	 */
	private void finishSync() {
		String date = DateUtils.formatDateWith(new Date(), "yyyy-MM-dd HH:mm:ss");
		AppPreferences.getInstance().setLastSyncDate(date);
		broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.SUCCESS);
	}

	/**
	 * Sends the full local favorite id list in batches; FavoritesSetTask removes one batch per
	 * request, and the server's answer to the last one replaces the local favorites.
	 */
	private void syncFavorites(Context context) {
		List<String> favorites = database.getIdList();
		// favorites are uploaded in batches of 25
		List<List<String>> batches = ConnectivityUtil.splitIntoChunks(favorites, 25);
		favoritesSetTask = new FavoritesSetTask(context, batches);
		favoritesSetTask.startUpload();
	}

	/**
	 * Logs in with the stored user token. The profile JSON from a successful reply is saved before
	 * the favorites step, and a failed reply clears the user data and ends the sync with FAILURE
	 * and the log AuthFailed.
	 */
	private class LoginTask extends RemoteGetTask<UserProfile> {

		private String userCode;

		LoginTask(Context context, String code) {
			super(context);
			this.userCode = code;
		}

		public void startLogin() {
			String loginUrl = String.format("https://%s/synch.svc/User/Login/?code=%s", "www.user-sync.example",
					ConnectivityUtil.urlEncode(userCode));
			this.execute(loginUrl);
		}

		@Override
		protected void onPostExecute(RemoteResult result) {
			loginTask = null;
			AppPreferences.init(context);
			if (result.isSuccess()) {
				AppPreferences.getInstance().setUserJson(result.getData().toString());
				favoritesDeleteStart(this.context);
			} else {
				AppPreferences.getInstance().clearUserData();
				broadcaster.sendResultWithLog(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.FAILURE, "AuthFailed");
			}
		}

		/**
		 * Every task ends the sync as CANCELLED when it is cancelled, so the latch is still
		 * released.
		 */
		@Override
		protected void onCancelled() {
			loginTask = null;
			broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.CANCELLED);
		}
	}

	/**
	 * Reports deleted favorites to the server; its reply is not checked, so the favorites set runs
	 * after success and failure alike.
	 */
	private class FavoritesDeleteTask extends RemoteGetTask<String> {

		private List<String> codes;

		FavoritesDeleteTask(Context context, List<String> idList) {
			super(context);
			codes = idList;
		}

		public void startDelete() {
			// An empty list is sent as the literal 0 rather than as an empty parameter.
			String favoritesList = (!codes.isEmpty()) ? TextUtils.join(",", codes) : "0";
			String url = String.format("https://%s/synch.svc/User/Favorites/Delete/?code=%s&favorites=%s",
					"www.user-sync.example", ConnectivityUtil.urlEncode(AppPreferences.getInstance().getUserToken()), favoritesList);
			this.execute(url);
		}

		@Override
		protected void onPostExecute(RemoteResult result) {
			favoritesDeleteTask = null;
			syncFavorites(context);
		}

		@Override
		protected void onCancelled() {
			favoritesDeleteTask = null;
			broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.CANCELLED);
		}
	}

	/**
	 * Sends one batch per instance, with all instances sharing the same batch list, and chains a
	 * new instance until the list is empty. With three batches, three requests go out and only the
	 * reply to the third feeds replaceFavoriteRecords; any failed reply ends the sync with
	 * FAILURE.
	 */
	private class FavoritesSetTask extends RemoteGetTask<List<String>> {

		private List<List<String>> batches;

		FavoritesSetTask(Context context, List<List<String>> chunks) {
			super(context);
			batches = chunks;
		}

		public void startUpload() {
			// remove(0) shrinks the shared list, which is how onPostExecute knows the last batch
			// was sent; with no batches at all, one request goes out with an empty favorites
			// value.
			String favoritesList = !batches.isEmpty() ? TextUtils.join(",", batches.remove(0)) : "";
			String url = String.format("https://%s/synch.svc/User/Favorites/Set/?code=%s&favorites=%s",
					"www.user-sync.example", ConnectivityUtil.urlEncode(AppPreferences.getInstance().getUserToken()), favoritesList);
			this.execute(url);
		}

		@Override
		protected void onPostExecute(RemoteResult result) {
			favoritesSetTask = null;
			if (result.isSuccess()) {
				if (batches.isEmpty()) {
					List<String> codes = parseCodes(result.getData());
					database.replaceFavoriteRecords(codes);
					deleteChecklists(context);
				} else {
					favoritesSetTask = new FavoritesSetTask(context, batches);
					favoritesSetTask.startUpload();
				}
			} else {
				broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.FAILURE);
			}
		}

		/**
		 * Reads each element of the reply array as a string; a null reply gives an empty list,
		 * which replaceFavoriteRecords then receives.
		 */
		protected List<String> parseCodes(Object data) {
			List<String> codes = new ArrayList<>();
			JSONArray jsonArray = (JSONArray) data;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					codes.add(jsonArray.optString(i));
				}
			}
			return codes;
		}

		@Override
		protected void onCancelled() {
			favoritesSetTask = null;
			broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.CANCELLED);
		}
	}

	/**
	 * Sends the external ids of soft-deleted checklists joined by commas; deleteChecklists only
	 * creates it with a non-empty list.
	 */
	private class ChecklistDeleteTask extends RemoteGetTask<String> {

		private List<String> checklistIds;

		ChecklistDeleteTask(Context context, List<String> checklistIds) {
			super(context);
			this.checklistIds = checklistIds;
		}

		public void startDelete() {
			String deleteUrl = "https://%s/ChecklistREST.svc/Checklist/Delete/?checklistidlist=%s&code=%s&parameters=%s";
			String code = ConnectivityUtil.urlEncode(AppPreferences.getInstance().getUserToken());
			String parameters = ConnectivityUtil.urlEncode(buildParameters());
			String list = !checklistIds.isEmpty() ? TextUtils.join(",", checklistIds) : "";
			String url = String.format(deleteUrl, "www.checklist-sync.example", list, code, parameters);
			this.execute(url);
		}

		@Override
		protected void onPostExecute(RemoteResult result) {
			checklistDeleteTask = null;
			if (result.isSuccess()) {
				purgeDeletedChecklists();
			}
			downloadChecklists(context);
		}

		@Override
		protected void onCancelled() {
			checklistDeleteTask = null;
			broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.CANCELLED);
		}
	}

	/**
	 * Fetches the user's checklists with their records and inserts only those whose external id is
	 * not yet in the database, so a checklist already stored locally is never overwritten. It then
	 * moves on to the upload, or ends with FAILURE on a failed reply.
	 */
	private class ChecklistDownloadTask extends RemoteGetTask<List<Pair<Checklist, List<RecordSummary>>>> {

		ChecklistDownloadTask(Context context) {
			super(context);
		}

		public void startDownload() {
			String fetchUrl = "https://%s/ChecklistREST.svc/Checklist/Get/?code=%s&parameters=%s";
			String code = ConnectivityUtil.urlEncode(AppPreferences.getInstance().getUserToken());
			String parameters = ConnectivityUtil.urlEncode(buildParameters());
			String url = String.format(fetchUrl, "www.checklist-sync.example", code, parameters);
			this.execute(url);
		}

		@Override
		protected void onPostExecute(RemoteResult result) {
			checklistDownloadTask = null;
			if (result.isSuccess()) {
				List<Pair<Checklist, List<RecordSummary>>> pairs = parseChecklists(result.getData());
				if (!pairs.isEmpty()) {
					for (Pair<Checklist, List<RecordSummary>> item : pairs) {
						Checklist checklist = item.first;
						if (!database.hasChecklistWithExternalId(checklist.getChecklistId())) {
							database.insertGroup(checklist, item.second);
						}
					}
				}
				uploadChecklists(context);
			} else {
				broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.FAILURE);
			}
		}

		/**
		 * Each array element must be an object with a Records array; each record object becomes a
		 * RecordSummary paired with its Checklist.
		 */
		protected List<Pair<Checklist, List<RecordSummary>>> parseChecklists(Object data) {
			List<Pair<Checklist, List<RecordSummary>>> checklists = new ArrayList<>();
			JSONArray container = (JSONArray) data;
			if (container != null) {
				for (int i = 0; i < container.length(); i++) {
					JSONObject checklistObject = container.optJSONObject(i);
					JSONArray records = checklistObject.optJSONArray("Records");
					Checklist checklist = new Checklist(checklistObject);

					List<RecordSummary> recordSummaryList = new ArrayList<>();
					for (int j = 0; j < records.length(); j++) {
						recordSummaryList.add(new RecordSummary(records.optJSONObject(j)));
					}
					Pair<Checklist, List<RecordSummary>> group = new Pair<>(checklist, recordSummaryList);
					checklists.add(group);
				}
			}
			return checklists;
		}

		@Override
		protected void onCancelled() {
			checklistDownloadTask = null;
			broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.CANCELLED);
		}
	}

	/**
	 * Posts one local checklist per instance as JSON, with all instances sharing the list of
	 * pairs. After each successful reply it chains a new instance until the list is empty, then
	 * calls finishSync.
	 */
	private class ChecklistUploadTask extends RemotePostTask<List<Pair<Checklist, List<RecordSummary>>>> {

		private List<Pair<Checklist, List<RecordSummary>>> checklists;
		/**
		 * Local id of the checklist this instance sends, kept for onPostExecute, which pairs it
		 * with the id from the reply.
		 */
		private long checklistId;

		public ChecklistUploadTask(Context context, List<Pair<Checklist, List<RecordSummary>>> values) {
			super(context);
			this.checklists = values;
		}

		public void startUpload() {
			// Raised before the send, so with three checklists the counts passed are 1 and 3, then
			// 2 and 3, then 3 and 3.
			uploadedCount += 1;
			String message = getString(R.string.label_upload_checklists, uploadedCount, checklistCount);
			broadcaster.sendProgress(message);
			String uploadUrl = "https://%s/ChecklistREST.svc/Checklist/Set/";
			Pair<Checklist, List<RecordSummary>> pair = checklists.remove(0);

			checklistId = pair.first.getId();

			JSONObject object = new JSONObject();
			try {
				// "checklist" and "parameters" are JSON text embedded as string values, not nested
				// objects. If an Integer.parseInt in buildChecklistJson throws, the exception
				// reaches this catch, and the sync ends as failed without sending the checklist.
				object.accumulate("checklist", buildChecklistJson(pair));
				object.accumulate("code", AppPreferences.getInstance().getUserToken());
				object.accumulate("parameters", buildParameters());
			} catch (Exception e) {
				broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.FAILURE);
				return;
			}
			this.setParams(object);
			String url = String.format(uploadUrl, "www.checklist-sync.example");
			this.execute(url);
		}

		@Override
		protected void onPostExecute(RemoteResult result) {
			checklistUploadTask = null;
			if (result.isSuccess()) {
				List<Pair<Checklist, List<RecordSummary>>> pairs = parseResponse(result.getData());
				if (!pairs.isEmpty()) {
					for (Pair<Checklist, List<RecordSummary>> item : pairs) {
						// Every checklist in the reply is linked to the same local id, with the
						// external id taken from the reply; an empty reply marks nothing and the
						// upload still continues.
						database.markChecklistSynced(checklistId, item.first.getChecklistId());
					}
				}

				if (checklists.isEmpty()) {
					finishSync();
				} else {
					checklistUploadTask = new ChecklistUploadTask(context, checklists);
					checklistUploadTask.startUpload();
				}
			} else {
				Log.e("SyncService", "UploadChecklist Failed");
				broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.FAILURE);
			}
		}

		/**
		 * Only the Checklist fields are read from each reply element; the record lists stay empty,
		 * since only the checklist id is used.
		 */
		protected List<Pair<Checklist, List<RecordSummary>>> parseResponse(Object data) {
			List<Pair<Checklist, List<RecordSummary>>> checklists = new ArrayList<>();
			JSONArray container = (JSONArray) data;
			if (container != null) {
				for (int i = 0; i < container.length(); i++) {
					JSONObject checklistObject = container.optJSONObject(i);
					Checklist checklist = new Checklist(checklistObject);
					List<RecordSummary> recordSummaryList = new ArrayList<>();
					Pair<Checklist, List<RecordSummary>> group = new Pair<>(checklist, recordSummaryList);
					checklists.add(group);
				}
			}
			return checklists;
		}

		/**
		 * CheckListId and each RecordId are sent as numbers parsed from their strings, and text
		 * matching anyType{} is removed from the comments. A JSONException stops filling the
		 * object, and the fields set so far are still returned and sent.
		 */
		private String buildChecklistJson(Pair<Checklist, List<RecordSummary>> group) {
			JSONObject parentObject = new JSONObject();
			try {
				Checklist checklist = group.first;
				parentObject.accumulate("CheckListId", Integer.parseInt(checklist.getChecklistId()));
				parentObject.accumulate("HotspotCode", checklist.getHotspot().getCode());
				parentObject.accumulate("IsUserHotspot", false);
				parentObject.accumulate("Comments", checklist.getComments().replaceAll("anyType\\{\\}", ""));
				parentObject.accumulate("ObservationDate", checklist.getObservationDate());
				parentObject.accumulate("Source", "Mobile");

				JSONArray recordsObject = new JSONArray();
				for (RecordSummary summary : group.second) {
					JSONObject recordObject = new JSONObject();
					recordObject.accumulate("RecordId", Integer.parseInt(summary.getRecordId()));
					recordObject.accumulate("RecordType", "butterflies");
					recordObject.accumulate("TotalCount", summary.getCount());
					recordObject.accumulate("Comments", summary.getComments().replaceAll("anyType\\{\\}", ""));
					recordsObject.put(recordObject);
				}

				parentObject.accumulate("Records", recordsObject);
			} catch (JSONException e) {
				// do nothing
			}

			return parentObject.toString();
		}

		@Override
		protected void onCancelled() {
			checklistUploadTask = null;
			broadcaster.sendResult(AuthApi.SyncState.COMPLETE, AuthApi.SyncResult.CANCELLED);
		}
	}
}
