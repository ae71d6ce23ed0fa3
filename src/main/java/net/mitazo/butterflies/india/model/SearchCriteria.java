package net.mitazo.butterflies.india.model;

import android.text.TextUtils;

import net.mitazo.butterflies.india.enums.IucnStatus;
import net.mitazo.butterflies.india.enums.PopulationTrend;

/**
 * A holder of search filters that can be changed after creation. Fields that are never set stay
 * null, and limit stays 0.
 */
public class SearchCriteria {
	private String searchTerm;
	private String family;
	private String genus;
	private String categoryId;
	private String commonName;
	private String username;
	private String country;
	private String region;
	private String caption;
	private String relativePath;
	private boolean featured;
	private String recordName;
	private String scientificName;
	private String subject;
	private String id;
	private IucnStatus iucnStatus;
	private String state;
	private int limit;
	private String district;
	private String title;
	private String status;

	public SearchCriteria() {
	}

	/**
	 * Always featured. iucnCode goes through IucnStatus.fromCode, so an unknown code becomes NONE.
	 */
	public SearchCriteria(String id, String categoryId, String recordName, String scientificName, String iucnCode, String populationTrend, int limit) {
		this(id, categoryId, recordName, scientificName, true);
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

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setLimit(int limit) {
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public void setGenus(String genus) {
		this.genus = genus;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isFeatured() {
		return featured;
	}

	public String getCaption() {
		return caption;
	}

	public String getSearchTerm() {
		return searchTerm;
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

	public String getState() {
		return state;
	}

	public String getSubject() {
		return subject;
	}

	public String getDistrict() {
		return district;
	}

	public String getStatus() {
		return status;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the same value as getId.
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

	public String getCountry() {
		return country;
	}

	public String getScientificName() {
		return scientificName;
	}

	public String getFamily() {
		return family;
	}

	public String getGenus() {
		return genus;
	}

	public String getRegion() {
		return region;
	}

	public String getFullUrl() {
		if (TextUtils.isEmpty(relativePath)) {
			return relativePath;
		}
		return String.format("http://%s%s", "www.species-atlas.example", relativePath);
	}

	public String getTitle() {
		return title;
	}

	public String getUsername() {
		return username;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * The record fields a search can target.
	 */
	public enum SearchField {
		RECORD_ID, RECORD_NAME, RECORD_ALL_NAMES, CATEGORY_ID, SCIENTIFIC_NAME
	}

	/**
	 * How a search term is compared against a field.
	 */
	public enum MatchType {
		STARTS_WITH, CONTAINS, ENDS_WITH, EXACT_MATCH;

		/**
		 * Matches the constant name without regard to case. Null or unknown names give CONTAINS.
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
