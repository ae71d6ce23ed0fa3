/*
 * Enumerates languages, each with a short native-script string, and HINDI is the default that
 * fromName falls back to.
 */
package net.mitazo.butterflies.india.enums;

public enum Language {
	MARATHI("म"),
	HINDI("अ"),
	SANSKRIT("सं"),
	GUJARATI("ગુ"),
	BENGALI("বা"),
	KANNADA("ಕ"),
	ASSAMESE("অ"),
	BHOJPURI("भो"),
	MALAYALAM("മ"),
	NEPALI("ने"),
	ORIYA("ଓ"),
	PUNJABI("ਅ"),
	TAMIL("த"),
	TELUGU("ఆ"),
	;

	private String nativeName;

	Language(String nativeName) {
		this.nativeName = nativeName;
	}

	/**
	 * Matches constant names ignoring case, so "tamil" gives TAMIL. Null or unknown names return
	 * HINDI.
	 */
	public static Language fromName(String name) {
		Language language = getDefault();
		for (Language value : values()) {
			if (value.name().equalsIgnoreCase(name)) {
				language = value;
				break;
			}
		}
		return language;
	}

	public static Language getDefault() {
		return HINDI;
	}

	public String getDisplayName() {
		// Lowercases the constant name and capitalizes its first letter, so MALAYALAM becomes
		// "Malayalam".
		StringBuilder builder = new StringBuilder(name().toLowerCase());
		builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
		return builder.toString();
	}

	public String getNativeName() {
		return nativeName;
	}
}
