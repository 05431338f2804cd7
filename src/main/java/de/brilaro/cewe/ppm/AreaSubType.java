package de.brilaro.cewe.ppm;

/**
 * Special kinds of areas, kept in an area's {@code AREA_SUBTYPE} markers.
 */
public enum AreaSubType {
	/**
	 * A QR code that leads to a video stored with the order.
	 */
	QR_CODE_FOR_VIDEO_STORAGE
}
