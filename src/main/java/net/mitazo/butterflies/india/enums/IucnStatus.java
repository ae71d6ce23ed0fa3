/*
 * Maps IUCN conservation status codes to constants that each carry a two-letter code, a display
 * label and a list icon resource. NONE is the fallback for codes that match nothing.
 */
package net.mitazo.butterflies.india.enums;

import net.mitazo.butterflies.india.R;

public enum IucnStatus {
	NONE,
	NOT_EVALUATED("NE", "Not Evaluated", R.drawable.iucn_details_ne, R.drawable.iucn_list_ne),
	DATA_DEFICIENT("DD", "Data Deficient", R.drawable.iucn_details_dd, R.drawable.iucn_list_dd),
	LEAST_CONCERN("LC", "Least Concern", R.drawable.iucn_details_lc, R.drawable.iucn_list_lc),
	CONSERVATION_DEPENDENT("CD", "Conservation Dependent", R.drawable.iucn_details_cd, R.drawable.iucn_list_cd),
	NEAR_THREATENED("NT", "Near Threatened", R.drawable.iucn_details_nt, R.drawable.iucn_list_nt),
	VULNERABLE("VU", "Vulnerable", R.drawable.iucn_details_vu, R.drawable.iucn_list_vu),
	ENDANGERED("EN", "Endangered", R.drawable.iucn_details_en, R.drawable.iucn_list_en),
	CRITICALLY_ENDANGERED("CR", "Critically Endangered", R.drawable.iucn_details_cr, R.drawable.iucn_list_cr),
	EXTINCT_IN_THE_WILD("EW", "Extinct in the Wild", R.drawable.iucn_details_ew, R.drawable.iucn_list_ew),
	EXTINCT("EX", "Extinct", R.drawable.iucn_details_ex, R.drawable.iucn_list_ex),
	;

	private String code;
	private int iconRes;
	private String label;

	/**
	 * Used only by NONE, which gets an empty code and label and icon resource 0.
	 */
	IucnStatus() {
		this("", "", 0, 0);
	}

	IucnStatus(String code, String label, int detailIconRes, int iconRes) {
		this.code = code;
		this.label = label;
		this.iconRes = iconRes;
	}

	/**
	 * Walks values() in declaration order and returns the first constant whose code matches,
	 * ignoring case. For example, "vu" gives VULNERABLE. Unknown, empty or null input gives NONE,
	 * since the loop starts with NONE as the result and equalsIgnoreCase(null) is false.
	 */
	public static IucnStatus fromCode(String code) {
		IucnStatus status = NONE;
		for (IucnStatus value : values()) {
			if (value.getCode().equalsIgnoreCase(code)) {
				status = value;
				break;
			}
		}
		return status;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public int getIconRes() {
		return iconRes;
	}
}
