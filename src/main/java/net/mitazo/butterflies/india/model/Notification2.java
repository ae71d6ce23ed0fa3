/*
 * Carries one notification from a service reply or from stored values, together with state that
 * changes later: the read flag, the local-image flag and the image bytes. The JSON constructor
 * fills the texts and the expiration date from the reply. The field constructor takes each value
 * directly. Only the expiration date, image, local-image flag and read flag have setters.
 */
package net.mitazo.butterflies.india.model;

import org.json.JSONObject;

/**
 * A notification with title, message, optional image and links, and read and local-image flags.
 */
public class Notification2 {
	private long id;
	private String title;
	private String message;
	private String timestamp;
	private boolean hasLocalImage;
	private String expirationDate;
	/**
	 * Set only through setImage. getImage returns this same array, so a caller that changes it
	 * changes the notification's bytes.
	 */
	private byte[] image;
	private String imageUrl;
	private String webUrl;
	private String source;
	private String type;
	private boolean read;

	/**
	 * expirationDate, image and hasLocalImage are not set here. They stay null or false until their setters
	 * run.
	 */
	public Notification2(long id, String title, String message, String timestamp, String webUrl, String imageUrl, String source, String type, boolean read) {
		this.id = id;
		this.title = title;
		this.message = message;
		this.timestamp = timestamp;
		this.webUrl = webUrl;
		this.imageUrl = imageUrl;
		this.source = source;
		this.type = type;
		this.read = read;
	}

	/**
	 * Built from a service reply with id -1 and read false. Missing keys give "".
	 */
	public Notification2(JSONObject notificationObject) {
		this(-1,
			notificationObject.optString("Title"),
			notificationObject.optString("Message"),
			notificationObject.optString("Timestamp"),
			notificationObject.optString("WebUrl"),
			notificationObject.optString("ImageUrl"),
			notificationObject.optString("Source"),
			notificationObject.optString("Type"),
			false);
		// Set after the chained constructor, which leaves the expiration date null. A reply
		// without the key gives an empty string here.
		this.expirationDate = notificationObject.optString("ExpirationDate");
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public byte[] getImage() {
		return image;
	}

	public long getId() {
		return id;
	}

	public String getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	/**
	 * Reports only the flag set by setHasLocalImage. It is false until that setter runs, whatever
	 * getImage holds.
	 */
	public boolean hasLocalImage() {
		return hasLocalImage;
	}

	public boolean isRead() {
		return read;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setHasLocalImage(boolean hasLocalImage) {
		this.hasLocalImage = hasLocalImage;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
