/*
 * Holds one address, mapped to XML through its annotated fields. The texts array built by texts()
 * is what isEmpty, equals and hashCode all work on, so those three agree on which fields count.
 * fillNullWithEmptyStrings normalises the same texts in place, and clone gives a shallow copy that
 * can then be changed without touching the original.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A customer's billing or shipping address at XTCI. The layout is "private" or "company".
 */
@Root(name = "address")
public class Address implements Cloneable {

	/**
	 * A Long rather than an int, so an address without an id keeps null instead of 0.
	 */
	@Attribute
	private Long id;

	@Attribute
	private int no;

	@Attribute
	private String status;

	@Attribute
	private String layout;

	@Element
	private String salutation;

	@Element
	private String firstname;

	@Element
	private String lastname;

	@Element
	private String street;

	@Element
	private String house_no;

	@Element
	private String house_no_additional;

	@Element
	private String zip;

	@Element
	private String city;

	@Element
	private String isoCountry;

	@Element
	private String mobilePhone;

	@Element
	private String birthdate;

	@Element
	private String userId;

	/**
	 * Set on addresses that come back from an address check and fail it.
	 */
	@Element
	private AddressError error;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse_no() {
		return house_no;
	}

	public void setHouse_no(String house_no) {
		this.house_no = house_no;
	}

	public String getHouse_no_additional() {
		return house_no_additional;
	}

	public void setHouse_no_additional(String house_no_additional) {
		this.house_no_additional = house_no_additional;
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

	public String getIsoCountry() {
		return isoCountry;
	}

	public void setIsoCountry(String isoCountry) {
		this.isoCountry = isoCountry;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public AddressError getError() {
		return error;
	}

	public void setError(AddressError error) {
		this.error = error;
	}

	/**
	 * isEmpty, equals and hashCode share this one array, so a new text field must be added here to
	 * count in any of them; id, no, status and error are left out.
	 */
	private String[] texts() {
		return new String[]{layout, salutation, firstname, lastname, street, house_no, house_no_additional, zip, city, isoCountry,
				mobilePhone, birthdate, userId};
	}

	/**
	 * True when no text of the address is filled.
	 */
	public boolean isEmpty() {
		// Each text is trimmed before the check, so whitespace-only texts count as empty; layout
		// is one of the texts, so an address with only layout "private" is not empty.
		for (String s : texts()) {
			if (s != null && !s.trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets every text that is null to "", as XTCI expects all fields of an address.
	 */
	public void fillNullWithEmptyStrings() {
		// Only null becomes ""; texts already filled, even with whitespace, stay as they are. An
		// address whose texts were all null is still isEmpty afterwards.
		layout = layout == null ? "" : layout;
		salutation = salutation == null ? "" : salutation;
		firstname = firstname == null ? "" : firstname;
		lastname = lastname == null ? "" : lastname;
		street = street == null ? "" : street;
		house_no = house_no == null ? "" : house_no;
		house_no_additional = house_no_additional == null ? "" : house_no_additional;
		zip = zip == null ? "" : zip;
		city = city == null ? "" : city;
		isoCountry = isoCountry == null ? "" : isoCountry;
		mobilePhone = mobilePhone == null ? "" : mobilePhone;
		birthdate = birthdate == null ? "" : birthdate;
		userId = userId == null ? "" : userId;
	}

	/**
	 * Addresses are equal when their texts are; the id, the number and an error are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		// Arrays.equals compares element by element and treats null and "" as different. Two
		// addresses differing only in that one has been through fillNullWithEmptyStrings are
		// therefore unequal.
		return o instanceof Address && java.util.Arrays.equals(texts(), ((Address) o).texts());
	}

	@Override
	public int hashCode() {
		// Built from the same array as equals, so equal addresses hash alike.
		return java.util.Arrays.hashCode(texts());
	}

	@Override
	public Address clone() {
		try {
			// Object.clone copies field by field: the strings are shared, which is harmless since
			// they cannot change, but the AddressError object is shared between the copy and the
			// original.
			return (Address) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here; the catch only
			// satisfies the checked exception.
			throw new AssertionError(e);
		}
	}
}
