/*
 * Describes a failed address check: a numeric code plus one list of suggested replacements for
 * each of the street, house number, house number addition, zip and city.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * Why an address check failed, with the values the check suggests instead.
 */
@Root(name = "addresserror")
public class AddressError {

	/**
	 * The failure reason as a number; this class does not interpret it.
	 */
	@Attribute
	private int code;

	@Attribute
	private boolean trustedEnabled;

	/**
	 * Each suggestion list holds one InnerElementString per repeated entry element, here one per
	 * "street" element, so several alternatives can be offered for one field.
	 */
	@ElementList(entry = "street")
	private List<InnerElementString> streets;

	@ElementList(entry = "houseno")
	private List<InnerElementString> houseNos;

	@ElementList(entry = "housenoadditional")
	private List<InnerElementString> houseNosAdditonalInfo;

	@ElementList(entry = "zip")
	private List<InnerElementString> zips;

	@ElementList(entry = "city")
	private List<InnerElementString> cities;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isTrustedEnabled() {
		return trustedEnabled;
	}

	public void setTrustedEnabled(boolean trustedEnabled) {
		this.trustedEnabled = trustedEnabled;
	}

	public List<InnerElementString> getStreets() {
		return streets;
	}

	public void setStreets(List<InnerElementString> streets) {
		this.streets = streets;
	}

	public List<InnerElementString> getHouseNos() {
		return houseNos;
	}

	public void setHouseNos(List<InnerElementString> houseNos) {
		this.houseNos = houseNos;
	}

	public List<InnerElementString> getHouseNosAdditonalInfo() {
		return houseNosAdditonalInfo;
	}

	public void setHouseNosAdditonalInfo(List<InnerElementString> houseNosAdditonalInfo) {
		this.houseNosAdditonalInfo = houseNosAdditonalInfo;
	}

	public List<InnerElementString> getZips() {
		return zips;
	}

	public void setZips(List<InnerElementString> zips) {
		this.zips = zips;
	}

	public List<InnerElementString> getCities() {
		return cities;
	}

	public void setCities(List<InnerElementString> cities) {
		this.cities = cities;
	}
}
