/*
 * Maps population trend labels to constants, and NONE is the fallback for labels that match none
 * of them.
 */
package net.mitazo.butterflies.india.enums;

import net.mitazo.butterflies.india.R;

public enum PopulationTrend {
	NONE,
	DECREASING("Decreasing", R.drawable.population_down),
	INCREASING("Increasing", R.drawable.population_up),
	STABLE("Stable", R.drawable.population_stable),
	UNKNOWN("Unknown", R.drawable.population_unknown),
	;

	private String label;

	PopulationTrend() {
		this("", 0);
	}

	PopulationTrend(String label, int iconRes) {
		this.label = label;
	}

	/**
	 * Compares labels ignoring case, so "stable" gives STABLE. Null, empty or unknown labels all
	 * end up as NONE.
	 */
	public static PopulationTrend fromLabel(String label) {
		PopulationTrend trend = NONE;
		for (PopulationTrend value : values()) {
			if (value.getLabel().equalsIgnoreCase(label)) {
				trend = value;
				break;
			}
		}
		return trend;
	}

	public String getLabel() {
		return label;
	}
}
