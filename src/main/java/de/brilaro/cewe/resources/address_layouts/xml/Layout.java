package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.cewe.xtci.model.RequestParam;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * How an address of one type is entered and shown in a country (country "*" for any, key account
 * 0 for any): its rows of fields, from top to bottom.
 */
@Root(name = "layout")
public class Layout {

	/**
	 * The name of the XTCI session parameter that tells which address fields the client enters.
	 */
	public static final String XTCI_ADDRESS_FIELDS = "addressFields";

	/**
	 * One line of fields, from left to right.
	 */
	@Root(name = "row")
	public static class Row {

		@ElementList(entry = "field")
		private List<Field> fields;

		public List<Field> getFields() {
			return fields == null ? new ArrayList<>() : fields;
		}
	}

	@Attribute
	private String type;

	@Attribute
	private String country;

	@Attribute
	private int keyaccount;

	@ElementList(entry = "row")
	private List<Row> rows;

	public String getType() {
		return type;
	}

	public String getCountry() {
		return country;
	}

	public int getKeyaccount() {
		return keyaccount;
	}

	public List<Row> getRows() {
		return rows == null ? new ArrayList<>() : rows;
	}

	/**
	 * The session parameter telling XTCI the layout's fields (their names, comma separated), so it
	 * checks addresses against the same fields.
	 */
	public RequestParam gatherXTCIFlags() {
		StringBuilder sb = new StringBuilder();
		for (Row row : getRows()) {
			for (Field field : row.getFields()) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(field.getName());
			}
		}
		return new RequestParam(XTCI_ADDRESS_FIELDS, sb.toString());
	}
}
