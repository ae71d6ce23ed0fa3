package net.mitazo.butterflies.india.model;

import org.json.JSONObject;

/**
 * A notification with title, message, optional image and links, and read and sticky flags.
 */
public class Notification2 {
	private long id;
	private String title;
	private String message;
	private String timestamp;
	private boolean read;
	private String expirationDate;
	private byte[] image;
	private String imageUrl;
	private String webUrl;
	private String source;
	private String type;
	private boolean sticky;

	/**
	 * expirationDate, image and read are not set here. They stay null or false until their setters
	 * run.
	 */
	public Notification2(long id, String title, String message, String timestamp, String webUrl, String imageUrl, String source, String type, boolean sticky) {
		this.id = id;
		this.title = title;
		this.message = message;
		this.timestamp = timestamp;
		this.webUrl = webUrl;
		this.imageUrl = imageUrl;
		this.source = source;
		this.type = type;
		this.sticky = sticky;
	}

	/**
	 * Built from a service reply with id -1 and sticky false. Missing keys give "".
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

	/**
	 * Returns the same array that setImage received, not a copy.
	 */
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

	public boolean isRead() {
		return read;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}
}
