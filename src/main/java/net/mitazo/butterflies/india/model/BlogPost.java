/*
 * Holds a blog post's title, link, image and author as read from a JSON reply or passed in
 * directly.
 */
package net.mitazo.butterflies.india.model;

import org.json.JSONObject;

public class BlogPost {
	private String url;
	private String title;
	private String image;
	private String author;

	public BlogPost(String title, String url, String image, String date, String author) {
		this.title = title;
		this.url = url;
		this.image = image;
		this.author = author;
	}

	/**
	 * optString turns missing keys into empty strings rather than null. The title is passed before
	 * the URL, which matches the main constructor's parameter order.
	 */
	public BlogPost(JSONObject blogObject) {
		this(blogObject.optString("PostTitle"),
			blogObject.optString("PostUrl"),
			blogObject.optString("PostImage"),
			blogObject.optString("PostDate"),
			blogObject.optString("Author"));
	}

	public String getAuthor() {
		return author;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
