/*
 * Builds a request from an operation name, a head, a list of name/value params and an optional
 * user, address or order positions. param returns this so calls can be chained, creates the list
 * on first use, and getParam looks values back up by name.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to XTCI: its operation, head and parameters, and a user, address or order positions it carries.
 */
@Root(name = "request")
public class XTCIRequest {

	@Attribute
	private String operation;

	@Element
	private RequestHead head;

	/**
	 * Null until the first param call with a non-null value, or until setParams; getParam copes
	 * with the null list.
	 */
	@ElementList(entry = "param")
	private List<RequestParam> params;

	@Element
	private User user;

	@Element
	private Address address;

	@Element
	private OrderPositions positions;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public RequestHead getHead() {
		return head;
	}

	public void setHead(RequestHead head) {
		this.head = head;
	}

	public List<RequestParam> getParams() {
		return params;
	}

	public void setParams(List<RequestParam> params) {
		this.params = params;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public OrderPositions getPositions() {
		return positions;
	}

	public void setPositions(OrderPositions positions) {
		this.positions = positions;
	}

	public XTCIRequest() {
	}

	public XTCIRequest(String operation) {
		this.operation = operation;
	}

	/**
	 * Adds a parameter; a null value is left out.
	 */
	public XTCIRequest param(String name, Object value) {
		// Skipping null keeps the name out of the list, so getParam then returns null as if it was
		// never given.
		if (value != null) {
			if (params == null) {
				params = new ArrayList<>();
			}
			// Values become text through String.valueOf, e.g. param("page", 2) stores "2"; adding
			// a name twice keeps both entries.
			params.add(new RequestParam(name, String.valueOf(value)));
		}
		return this;
	}

	/**
	 * The value of the parameter, null when it is not given.
	 */
	public String getParam(String name) {
		if (params != null) {
			for (RequestParam p : params) {
				// Returns the first matching entry, so with duplicates the earliest added value
				// wins; a null name matches nothing.
				if (p.getName().equals(name)) {
					return p.getValue();
				}
			}
		}
		return null;
	}
}
