/*
 * Summarizes one record: its id, count, comments, names and a completeness flag. It is built
 * either from separate fields or from a service reply, which leaves the names empty and marks it
 * complete. toString joins the name, short name, count and comments into one line.
 */
package net.mitazo.butterflies.india.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class RecordSummary {
	private String recordId;
	private String name;
	private int count;
	private String comments;
	private String allNames;
	private boolean complete;

	public RecordSummary(long databaseId, String recordId, String name, String allNames, int count, String comments, boolean complete) {
		this.recordId = recordId;
		this.name = name;
		this.allNames = allNames;
		this.count = count;
		this.comments = comments;
		this.complete = complete;
	}

	public RecordSummary(JSONObject summaryObject) {
		complete = true;
		recordId = summaryObject.optString("RecordId");
		name = "";
		allNames = "";
		comments = summaryObject.optString("Comments");
		if ("anyType{}".equalsIgnoreCase(comments)) {
			comments = "";
		}
		// TotalCount must hold an integer string. A missing key gives an empty string, which makes
		// Integer.parseInt throw NumberFormatException out of the constructor.
		count = Integer.parseInt(summaryObject.optString("TotalCount"));
	}

	public String getComments() {
		return comments;
	}

	public String getShortName() {
		String allNames = getAllNames();
		// Returns the text before the first comma, so "Plain Tiger,Danaus" gives "Plain Tiger". A
		// name without a comma is returned whole.
		return allNames.contains(",") ? allNames.replaceAll(",  ", ",").split(",")[0] : allNames;
	}

	public int getCount() {
		return count;
	}

	public String getRecordId() {
		return recordId;
	}

	public String getIdentifier() {
		return recordId;
	}

	public String getName() {
		return name;
	}

	public String getAllNames() {
		return allNames;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isComplete() {
		return complete;
	}

	@Override
	public String toString() {
		// Name "Tiger", short name "Blue", count 3 and comments "near pond" give "Tiger (Blue) - 3
		// - near pond". Null or empty comments drop the last part.
		String notesText = TextUtils.isEmpty(getComments()) ? "" : " - " + getComments();
		return String.format("%s (%s) - %d%s", getName(), getShortName(), getCount(), notesText);
	}
}
