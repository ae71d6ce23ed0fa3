/*
 * Holds a photo of a record, either bundled with the app as an asset or hosted on the fixed web
 * host. getFullUrl builds the address from the record id and file name in the first case, or from
 * the host and stored path in the second. The JSON constructor always makes a remote photo with an
 * empty caption.
 */
package net.mitazo.butterflies.india.model;

import org.json.JSONObject;

public class Photo {
	private String recordId;
	private String caption;
	private String photoUrl;
	private String comments;
	private boolean local;
	private boolean vertical;
	private String userName;

	public Photo() {
	}

	public Photo(String recordId, String caption, String photoUrl, String comments, boolean local, boolean vertical, String userName) {
		this.recordId = recordId;
		this.caption = caption;
		this.photoUrl = photoUrl;
		this.comments = comments;
		this.local = local;
		this.vertical = vertical;
		this.userName = userName;
	}

	public Photo(JSONObject photoObject) {
		// Orientation must equal "vertical" exactly, case-sensitive, to set vertical. A UserId of
		// "1" leaves the user name empty; any other value takes UserName.
		this(photoObject.optString("RecordId"),
			"",
			photoObject.optString("PhotoUrl"),
			photoObject.optString("Comments"),
			false,
			"vertical".equals(photoObject.optString("Orientation")),
			photoObject.optString("UserId").equals("1") ? "" : photoObject.optString("UserName"));
	}

	public String getUserName() {
		return userName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getComments() {
		return comments;
	}

	public String getFullUrl() {
		// A local photo with record id R and file f maps to the asset path photos/R/f. Otherwise
		// the stored path is appended directly to the host, so it needs a leading slash.
		return isLocal() ? String.format("file:///android_asset/photos/%s/%s", getRecordId(), getPhotoUrl()) : String.format("http://%s%s", "www.species-atlas.example", getPhotoUrl());
	}

	public String getRecordId() {
		return recordId;
	}

	public String getCaption() {
		return caption;
	}

	public boolean isLocal() {
		return local;
	}

	public boolean isVertical() {
		return vertical;
	}
}
