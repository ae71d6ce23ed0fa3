/*
 * Holds one checklist: its ids, observation date, comments, species count, sync flag and a Hotspot
 * built inside from the passed fields. The field constructors chain down to the thirteen-argument
 * one. The JSON constructor reads a service reply instead. Only the observation date can change
 * after construction.
 */
package net.mitazo.butterflies.india.model;

import org.json.JSONObject;

public class Checklist {
	private String checklistId;
	private Hotspot hotspot;
	private String observationDate;
	private int speciesCount;
	private boolean synced;
	private long id;
	private String comments;

	/**
	 * Gives a blank checklist with id -1 and empty strings, chained on so that it is unsynced with
	 * a species count of 0.
	 */
	public Checklist() {
		this(-1, "", "", "", "");
	}

	/**
	 * Hotspot fields other than the code default to empty strings and coordinates 0,0. The species
	 * count is 0 and the checklist is not synced.
	 */
	public Checklist(long id, String checklistId, String hotspotCode, String observationDate, String comments) {
		this(id, checklistId, hotspotCode, "", "", "", "", 0, 0, observationDate, comments, 0, false);
	}

	public Checklist(long id, String checklistId, String hotspotCode, String hotspotName, String location, String country,
					 String subLocation, float latitude, float longitude, String observationDate, String comments, int speciesCount, boolean synced) {
		this.id = id;
		this.checklistId = checklistId;
		// Each checklist builds its own Hotspot. The location argument becomes the hotspot's
		// region and subLocation becomes its district.
		this.hotspot = new Hotspot(hotspotCode, hotspotName, location, country, subLocation, latitude, longitude);
		this.observationDate = observationDate;
		this.comments = comments;
		this.speciesCount = speciesCount;
		this.synced = synced;
	}

	/**
	 * Built from a service reply with id -1. Only the hotspot code is known, and the checklist
	 * starts synced.
	 */
	public Checklist(JSONObject checklistObject) {
		id = -1;
		checklistId = checklistObject.optString("CheckListId");
		hotspot = new Hotspot(checklistObject.optString("HotspotCode"), "", "", "", "", 0, 0);
		observationDate = checklistObject.optString("ObservationDate");
		comments = checklistObject.optString("Comments");
		// The literal "anyType{}" in Comments, in any letter case, is stored as an empty string.
		if ("anyType{}".equalsIgnoreCase(comments)) {
			comments = "";
		}
		speciesCount = 0;
		synced = true;
	}

	public String getObservationDate() {
		return observationDate;
	}

	public long getId() {
		return id;
	}

	public String getComments() {
		return comments;
	}

	public String getChecklistId() {
		return checklistId;
	}

	public Hotspot getHotspot() {
		return hotspot;
	}

	public int getSpeciesCount() {
		return speciesCount;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setObservationDate(String observationDate) {
		this.observationDate = observationDate;
	}
}
