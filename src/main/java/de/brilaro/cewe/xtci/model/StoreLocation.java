/*
 * Bean for one store location: its ids, name, postal address and coordinates are annotated as XTCI
 * elements, while distance carries no annotation and is filled in separately. Every getter returns
 * the stored wrapper object as it is, so a field that was never set reads as null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A store where orders are picked up.
 */
@Root(name = "storelocation")
public class StoreLocation {

	/**
	 * Text id of the store, kept next to the numeric locId below; this class keeps no link between
	 * the two and stores each as given.
	 */
	@Element
	private InnerElementString id;

	@Element
	private InnerElementLong locId;

	@Element
	private InnerElementString name;

	@Element
	private InnerElementString street;

	@Element
	private InnerElementString zip;

	@Element
	private InnerElementString city;

	/**
	 * Latitude and longitude are held as double wrappers; nothing here checks their range.
	 */
	@Element
	private InnerElementDouble latitude;

	@Element
	private InnerElementDouble longitude;

	/** Km from the place asked about; set by the client, not sent. */
	private InnerElementDouble distance;

	public InnerElementString getId() {
		return id;
	}

	public void setId(InnerElementString id) {
		this.id = id;
	}

	public InnerElementLong getLocId() {
		return locId;
	}

	public void setLocId(InnerElementLong locId) {
		this.locId = locId;
	}

	public InnerElementString getName() {
		return name;
	}

	public void setName(InnerElementString name) {
		this.name = name;
	}

	public InnerElementString getStreet() {
		return street;
	}

	public void setStreet(InnerElementString street) {
		this.street = street;
	}

	public InnerElementString getZip() {
		return zip;
	}

	public void setZip(InnerElementString zip) {
		this.zip = zip;
	}

	public InnerElementString getCity() {
		return city;
	}

	public void setCity(InnerElementString city) {
		this.city = city;
	}

	public InnerElementDouble getLatitude() {
		return latitude;
	}

	public void setLatitude(InnerElementDouble latitude) {
		this.latitude = latitude;
	}

	public InnerElementDouble getLongitude() {
		return longitude;
	}

	public void setLongitude(InnerElementDouble longitude) {
		this.longitude = longitude;
	}

	/**
	 * Null until setDistance is called, since this field is not filled from the element
	 * annotations.
	 */
	public InnerElementDouble getDistance() {
		return distance;
	}

	public void setDistance(InnerElementDouble distance) {
		this.distance = distance;
	}
}
