/*
 * Holds one record's fields for searching and display: ids, names, IUCN status, text sections and
 * a relative page path. Two constructors set the key fields. The seven-argument one also resolves
 * the IUCN code, stores a limit and always marks the record featured. The other text fields are
 * filled in afterwards through setters. The nested enums name searchable fields and ways of
 * matching a search term.
 */
package net.mitazo.butterflies.india.model;

import android.text.TextUtils;

import net.mitazo.butterflies.india.enums.IucnStatus;
import net.mitazo.butterflies.india.enums.PopulationTrend;

public class SearchCriteria {
	private String alternateNames;
	private String sexes;
	private String sexualDifference;
	private String categoryId;
	private String commonName;
	private String distribution;
	private String relatedRecords;
	private String videoId;
	private String acronym;
	private String relativePath;
	private boolean featured;
	private String recordName;
	private String scientificName;
	private String flightPeriod;
	private String id;
	/**
	 * Null unless the seven-argument constructor ran, and that constructor turns any unknown or
	 * null code into NONE rather than null.
	 */
	private IucnStatus iucnStatus;
	private String facts;
	private int limit;
	private String habitat;
	private String wingspan;
	private String hostPlants;

	public SearchCriteria() {
	}

	public SearchCriteria(String id, String categoryId, String recordName, String scientificName, String iucnCode, String populationTrend, int limit) {
		// featured is always true for criteria built this way.
		this(id, categoryId, recordName, scientificName, true);
		// For example, "EN" gives ENDANGERED, and an unmatched code gives NONE.
		iucnStatus = IucnStatus.fromCode(iucnCode);
		PopulationTrend.fromLabel(populationTrend);
		this.limit = limit;
	}

	public SearchCriteria(String id, String categoryId, String recordName, String scientificName, boolean featured) {
		this.featured = featured;
		this.id = id;
		this.categoryId = categoryId;
		this.recordName = recordName;
		this.scientificName = scientificName;
	}

	public void setHabitat(String habitat) {
		this.habitat = habitat;
	}

	public void setHostPlants(String hostPlants) {
		this.hostPlants = hostPlants;
	}

	public void setLimit(int limit) {
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public void setRelatedRecords(String relatedRecords) {
		this.relatedRecords = relatedRecords;
	}

	public void setSexes(String sexes) {
		this.sexes = sexes;
	}

	public void setSexualDifference(String sexualDifference) {
		this.sexualDifference = sexualDifference;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public void setWingspan(String wingspan) {
		this.wingspan = wingspan;
	}

	public boolean isFeatured() {
		return featured;
	}

	public String getAcronym() {
		return acronym;
	}

	public String getAlternateNames() {
		return alternateNames;
	}

	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * Returns the IUCN status set by the constructor.
	 */
	public IucnStatus getIucnStatus() {
		return iucnStatus;
	}

	public int getLimit() {
		return limit;
	}

	public String getFacts() {
		return facts;
	}

	public String getFlightPeriod() {
		return flightPeriod;
	}

	public String getHabitat() {
		return habitat;
	}

	public String getHostPlants() {
		return hostPlants;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the same id as getId.
	 */
	public String getRecordId() {
		return id;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getRecordName() {
		return recordName;
	}

	public String getRelatedRecords() {
		return relatedRecords;
	}

	public String getScientificName() {
		return scientificName;
	}

	public String getSexes() {
		return sexes;
	}

	public String getSexualDifference() {
		return sexualDifference;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getFullUrl() {
		// A null or empty path is returned unchanged, so callers get null or an empty string
		// rather than a bare host. Otherwise the path is appended directly after the fixed host,
		// so it needs its own leading slash.
		if (TextUtils.isEmpty(relativePath)) {
			return relativePath;
		}
		return String.format("http://%s%s", "www.species-atlas.example", relativePath);
	}

	public String getWingspan() {
		return wingspan;
	}

	public String getDistribution() {
		return distribution;
	}

	public void setAcronym(String acronym) {
		this.acronym = acronym;
	}

	public void setAlternateNames(String alternateNames) {
		this.alternateNames = alternateNames;
	}

	public void setDistribution(String distribution) {
		this.distribution = distribution;
	}

	public void setFacts(String facts) {
		this.facts = facts;
	}

	public void setFlightPeriod(String flightPeriod) {
		this.flightPeriod = flightPeriod;
	}

	public enum SearchField {
		RECORD_ID, RECORD_NAME, RECORD_ALL_NAMES, CATEGORY_ID, SCIENTIFIC_NAME
	}

	public enum MatchType {
		STARTS_WITH, CONTAINS, ENDS_WITH, EXACT_MATCH;

		/**
		 * Matches constant names ignoring case, so "starts_with" gives STARTS_WITH. Null or
		 * unknown names fall back to CONTAINS.
		 */
		public static MatchType fromName(String name) {
			MatchType matchType = CONTAINS;
			for (MatchType value : values()) {
				if (value.name().equalsIgnoreCase(name)) {
					matchType = value;
					break;
				}
			}
			return matchType;
		}
	}
}
