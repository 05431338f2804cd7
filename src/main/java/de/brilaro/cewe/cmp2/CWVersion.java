/*
 * Parses a version string into three integers and a trailing suffix, and prints them back as the
 * numbers followed by the suffix.
 */
package de.brilaro.cewe.cmp2;

/**
 * The app's version as the service knows it ("major.minor.micro", anything after it is kept as
 * the suffix).
 */
public final class CWVersion {

	public static final class VersionNumber {
		private final int mMajor;
		private final int mMinor;
		private final int mMicro;

		public VersionNumber(int major, int minor, int micro) {
			mMajor = major;
			mMinor = minor;
			mMicro = micro;
		}

		public int getMajor() {
			return mMajor;
		}

		public int getMinor() {
			return mMinor;
		}

		public int getMicro() {
			return mMicro;
		}

		@Override
		public String toString() {
			return mMajor + "." + mMinor + "." + mMicro;
		}
	}

	private final VersionNumber mNumber;
	private final String mSuffix;

	private CWVersion(VersionNumber number, String suffix) {
		mNumber = number;
		mSuffix = suffix;
	}

	/**
	 * Missing parts count 0; text after the numbers (e.g. "-beta") is the suffix.
	 */
	public static CWVersion parse(String version) {
		int[] parts = new int[3];
		int i = 0;
		int part = 0;
		String s = version == null ? "" : version.trim();
		// Reads up to three digit runs separated by dots. For "5.2-beta" it reads 5, stops at the
		// '-', and gives 5.2.0 with suffix "-beta". A null version parses like an empty one: 0.0.0
		// with an empty suffix.
		while (i < s.length() && part < 3) {
			int start = i;
			while (i < s.length() && Character.isDigit(s.charAt(i))) {
				i++;
			}
			if (start == i) {
				break;
			}
			// A digit run too large for an int makes parseInt throw NumberFormatException.
			parts[part++] = Integer.parseInt(s.substring(start, i));
			if (i < s.length() && s.charAt(i) == '.' && part < 3) {
				i++;
			} else {
				break;
			}
		}
		return new CWVersion(new VersionNumber(parts[0], parts[1], parts[2]), s.substring(Math.min(i, s.length())));
	}

	public VersionNumber getNumber() {
		return mNumber;
	}

	public String getSuffix() {
		return mSuffix;
	}

	@Override
	public String toString() {
		return mNumber + mSuffix;
	}
}
