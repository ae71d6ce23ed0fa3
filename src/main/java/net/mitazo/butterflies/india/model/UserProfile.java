/*
 * Parses a user profile JSON string into an id, name, email, type and thumbnail bytes. Invalid
 * JSON is logged instead of thrown.
 */
package net.mitazo.butterflies.india.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.mitazo.butterflies.india.notification.DateUtils;

public class UserProfile {
	private String userId;
	private String userName;
	private byte[] thumbnail;
	private String email;
	private String userType;

	public UserProfile(String jsonString) {
		try {
			JSONObject userObj = new JSONObject(jsonString);
			userId = userObj.optString("UserId");
			userName = userObj.optString("UserName");
			String.format("http://%s%s", "www.species-atlas.example", userObj.optString("PageUrl"));
			userObj.optString("Address");
			this.email = userObj.optString("Email");
			this.userType = userObj.optString("UserType");
			userObj.optString("ProfileText");
			String dateStr = userObj.optString("CDate");
			if (!TextUtils.isEmpty(dateStr)) {
				DateUtils.parseDate(dateStr);
			}
			// A profile without a thumbnail gets an empty one.
			JSONArray thumbnailJsonArray = userObj.optJSONArray("Thumbnail");
			if (thumbnailJsonArray == null) {
				thumbnailJsonArray = new JSONArray();
			}
			thumbnail = new byte[thumbnailJsonArray.length()];
			for (int i = 0; i < thumbnailJsonArray.length(); i++) {
				// Each entry must be an Integer, and its low eight bits become one byte, so 255
				// and -1 both give byte -1. An entry of another type throws ClassCastException,
				// which the catch below does not handle.
				thumbnail[i] = (byte) ((Integer) thumbnailJsonArray.get(i) & 0xff);
			}
		}
		catch (JSONException e) {
			// After a parse failure, the object is still built, and a null userId is what marks it
			// as failed.
			userId = null;
			Log.e("User", "Error", e);
		}
	}

	public String getEmail() {
		return email;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public String getUserType() {
		return userType;
	}
}
