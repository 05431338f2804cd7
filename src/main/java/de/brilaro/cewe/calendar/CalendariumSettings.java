package de.brilaro.cewe.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Locale;

/**
 * What a calendar's month grids (the calendarium) show: the year and month it starts with, the
 * language of month and day names, whether holidays are marked, and the design (production id and
 * design element) the grids are drawn in.
 */
@Root(name = "calendarium")
public class CalendariumSettings implements Serializable {

	public enum Month {
		JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

		/**
		 * The month's index in the year, 0 for January.
		 */
		public int getId() {
			return ordinal();
		}

		/**
		 * The month of the index (0 for January).
		 */
		public static Month fromId(int id) {
			return values()[id];
		}
	}

	@Attribute
	private int startYear;
	@Attribute
	private Month startMonth = Month.JANUARY;
	@Attribute
	private boolean holidays;
	@Attribute
	private String locale;
	@Attribute
	private String designId;
	@Attribute
	private String designElementId;
	@Attribute
	private boolean forPreview;
	@Attribute
	private boolean hasCopyright;

	public int getStartYear() {
		return startYear;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	public Month getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(Month startMonth) {
		this.startMonth = startMonth;
	}

	public boolean isHolidays() {
		return holidays;
	}

	public void setHolidays(boolean holidays) {
		this.holidays = holidays;
	}

	public Locale getLocale() {
		return locale == null ? null : Locale.forLanguageTag(locale);
	}

	public void setLocale(Locale locale) {
		this.locale = locale == null ? null : locale.toLanguageTag();
	}

	/**
	 * Sets the locale by its language tag (e.g. "de-DE"; "de_DE" is read alike).
	 */
	public void setLocale(String languageTag) {
		this.locale = languageTag == null ? null : Locale.forLanguageTag(languageTag.replace('_', '-')).toLanguageTag();
	}

	public String getDesignId() {
		return designId;
	}

	public void setDesignId(String designId) {
		this.designId = designId;
	}

	public String getDesignElementId() {
		return designElementId;
	}

	public void setDesignElementId(String designElementId) {
		this.designElementId = designElementId;
	}

	public boolean isForPreview() {
		return forPreview;
	}

	public void setForPreview(boolean forPreview) {
		this.forPreview = forPreview;
	}

	public boolean isHasCopyright() {
		return hasCopyright;
	}

	public void setHasCopyright(boolean hasCopyright) {
		this.hasCopyright = hasCopyright;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CalendariumSettings)) {
			return false;
		}
		CalendariumSettings s = (CalendariumSettings) o;
		return startYear == s.startYear && startMonth == s.startMonth && holidays == s.holidays && forPreview == s.forPreview
				&& hasCopyright == s.hasCopyright && java.util.Objects.equals(locale, s.locale)
				&& java.util.Objects.equals(designId, s.designId) && java.util.Objects.equals(designElementId, s.designElementId);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(startYear, startMonth, holidays, locale, designId, designElementId, forPreview, hasCopyright);
	}
}
