/*
 * Holds a named place with a code, region, country, district, coordinates, database id and notes,
 * plus a distance that is set later. The short constructor leaves id 0 and notes empty.
 * Coordinates can also be read and written as one comma-separated string.
 */
package net.mitazo.butterflies.india.model;

import java.util.Locale;

public class Hotspot {
	/**
	 * No constructor sets this field, so it is 0.0 until setDistance is called.
	 */
	private double distance;
	private String name;
	private String region;
	private String country;
	private String code;
	private float latitude;
	private float longitude;
	private String district;
	private long id;
	private String notes;

	public Hotspot(String code, String name, String location, String country, String subLocation, float latitude, float longitude) {
		this(code, name, location, country, subLocation, latitude, longitude, 0, "");
	}

	public Hotspot(String code, String name, String location, String country, String subLocation, float latitude, float longitude, long id, String notes) {
		this.code = code;
		this.name = name;
		// The location parameter is stored as region and subLocation as district, and the getters
		// use these stored names.
		this.region = location;
		this.country = country;
		this.district = subLocation;
		this.latitude = latitude;
		this.longitude = longitude;
		this.id = id;
		this.notes = notes;
	}

	public long getId() {
		return id;
	}

	public String getRegion() {
		return region;
	}

	public double getDistance() {
		return distance;
	}

	public String getCode() {
		return code;
	}

	public String getCoordinates() {
		// Six decimals with a dot in every locale, for example "12.345600,76.123400", so that
		// setCoordinates reads it back.
		return String.format(Locale.US, "%f,%f", latitude, longitude);
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getDistrict() {
		return district;
	}

	public String getCountry() {
		return country;
	}

	public String getNotes() {
		return notes;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Splits on the comma and parses each half, so "12.5,76.25" gives latitude 12.5 and longitude
	 * 76.25. A string without a comma throws ArrayIndexOutOfBoundsException, and a non-numeric
	 * part throws NumberFormatException. When the second part fails, latitude has already been
	 * changed.
	 */
	public void setCoordinates(String coordinates) {
		String[] parts = coordinates.split(",");
		setLatitude(Float.parseFloat(parts[0]));
		setLongitude(Float.parseFloat(parts[1]));
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Formats with the default locale, for example "Name, Region, Country". A null field
		// prints as "null".
		return String.format("%s, %s, %s", getName(), getRegion(), getCountry());
	}
}
