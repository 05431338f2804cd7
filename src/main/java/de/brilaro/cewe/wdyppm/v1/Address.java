/*
 * A postal address whose fields are all strings, serialized as attributes of an address element.
 * equals, hashCode and hash all go through fields(), which lists the fields in one fixed order.
 * Two addresses are therefore equal only when every field matches, nulls included. createCopy
 * gives a separate object with the same values.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * A postal address placed on a product (a postcard's recipient). The layout is "private" or
 * "company".
 */
@Root(name = "address")
public class Address implements Hashable, Serializable {

	@Attribute
	private String layout;
	@Attribute
	private String company;
	@Attribute
	private String salutation;
	@Attribute
	private String firstName;
	@Attribute
	private String lastName;
	@Attribute
	private String addition;
	@Attribute
	private String street;
	@Attribute
	private String houseNumber;
	@Attribute
	private String houseNumberAddition;
	@Attribute
	private String zip;
	@Attribute
	private String city;
	@Attribute
	private String cityPart;
	@Attribute
	private String stateProvince;
	@Attribute
	private String country;
	@Attribute
	private String isoCountry;

	/**
	 * The copy goes field by field. A field added to the class has to be added here and in
	 * fields(), or copies and comparisons will miss it.
	 */
	static Address createCopy(Address a) {
		Address t = new Address();
		t.layout = a.layout;
		t.company = a.company;
		t.salutation = a.salutation;
		t.firstName = a.firstName;
		t.lastName = a.lastName;
		t.addition = a.addition;
		t.street = a.street;
		t.houseNumber = a.houseNumber;
		t.houseNumberAddition = a.houseNumberAddition;
		t.zip = a.zip;
		t.city = a.city;
		t.cityPart = a.cityPart;
		t.stateProvince = a.stateProvince;
		t.country = a.country;
		t.isoCountry = a.isoCountry;
		return t;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getFirstname() {
		return firstName;
	}

	public void setFirstname(String firstName) {
		this.firstName = firstName;
	}

	public String getLastname() {
		return lastName;
	}

	public void setLastname(String lastName) {
		this.lastName = lastName;
	}

	public String getAddition() {
		return addition;
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public String getHouseNumberAddition() {
		return houseNumberAddition;
	}

	public void setHouseNumberAddition(String houseNumberAddition) {
		this.houseNumberAddition = houseNumberAddition;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityPart() {
		return cityPart;
	}

	public void setCityPart(String cityPart) {
		this.cityPart = cityPart;
	}

	public String getStateProvince() {
		return stateProvince;
	}

	public void setStateProvince(String stateProvince) {
		this.stateProvince = stateProvince;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getIsoCountry() {
		return isoCountry;
	}

	public void setIsoCountry(String isoCountry) {
		this.isoCountry = isoCountry;
	}

	/**
	 * This order sets the order in which hash() and Arrays.hashCode take the values, so reordering
	 * the list changes hashCode results even though equals stays the same.
	 */
	private Object[] fields() {
		return new Object[]{layout, company, salutation, firstName, lastName, addition, street, houseNumber,
				houseNumberAddition, zip, city, cityPart, stateProvince, country, isoCountry};
	}

	@Override
	public void hash(HashCalculator hc) {
		// The cast selects the String overload of HashCalculator.update for each value, null ones
		// included.
		for (Object f : fields()) {
			hc.update((String) f);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Arrays.equals compares element by element with null-safe equality. An address with a
		// null city therefore equals another only if that city is also null, and an empty string
		// does not equal null.
		return o instanceof Address && java.util.Arrays.equals(fields(), ((Address) o).fields());
	}

	@Override
	public int hashCode() {
		// Matches equals: the same field values in the same order always give the same hash.
		return java.util.Arrays.hashCode(fields());
	}
}
