package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Which field of an address layout holds which field of an XTCI address and of a product's
 * (postcard's) address, as the mappings file (raw resource address_field_mappings) names them:
 * {@code <mapping layoutField=".." xtci=".." ppm=".."/>}, each attribute optional (a mapping
 * without a layout field has no form field).
 */
public final class AddressFieldMappings {

	/**
	 * One mapping: the layout field, and the fields of the two address classes it is stored in
	 * (null where that class has none).
	 */
	public static final class Mapping {
		public final String                  layoutField;
		public final java.lang.reflect.Field xtciAccessor;
		public final java.lang.reflect.Field ppmAccessor;

		Mapping(String layoutField, java.lang.reflect.Field xtciAccessor, java.lang.reflect.Field ppmAccessor) {
			this.layoutField = layoutField;
			this.xtciAccessor = xtciAccessor;
			this.ppmAccessor = ppmAccessor;
		}
	}

	/**
	 * Gives the value of a mapping's layout field.
	 */
	public interface Accessor {
		String getFieldValue(Mapping mapping);
	}

	/**
	 * Takes the value for a mapping's layout field.
	 */
	public interface Setter {
		void setFieldValue(Mapping mapping, String fieldValue);
	}

	private static final AddressFieldMappings sInstance = new AddressFieldMappings();

	private final Map<String, Mapping> mMappings = new LinkedHashMap<>();

	private AddressFieldMappings() {
	}

	public static AddressFieldMappings get() {
		return sInstance;
	}

	/**
	 * Reads the mappings file; replaces the mappings read before.
	 */
	public synchronized void parse(InputStream in) throws Exception {
		Map<String, Mapping> read = new LinkedHashMap<>();
		NodeList nodes = XMLHelper.load(in).getDocumentElement().getElementsByTagName("mapping");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String layoutField = e.getAttribute("layoutField").isEmpty() ? null : e.getAttribute("layoutField");
			read.put(layoutField != null ? layoutField : "#" + i, new Mapping(layoutField, field(Address.class, e.getAttribute("xtci")),
					field(de.brilaro.cewe.wdyppm.v1.Address.class, e.getAttribute("ppm"))));
		}
		mMappings.clear();
		mMappings.putAll(read);
	}

	private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
		if (name.isEmpty()) {
			return null;
		}
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * The mapping of the layout field; one without accessors for a field no mapping names.
	 */
	public synchronized Mapping getMappingByLayoutField(String layoutField) {
		Mapping m = mMappings.get(layoutField);
		return m != null ? m : new Mapping(layoutField, null, null);
	}

	private synchronized List<Mapping> mappings() {
		return new ArrayList<>(mMappings.values());
	}

	/**
	 * Hands each XTCI address field that a layout field maps to the setter.
	 */
	public void receiveXTCIAddress(Address address, Setter setter) {
		receive(address, setter, true);
	}

	/**
	 * Fills the XTCI address's mapped fields from the layout fields' values (mappings with a layout
	 * field only).
	 */
	public void fillXTCIAddress(Address address, Accessor accessor) {
		fill(address, accessor, true);
	}

	public void receivePPMAddress(de.brilaro.cewe.wdyppm.v1.Address address, Setter setter) {
		receive(address, setter, false);
	}

	public void fillPPMAddress(de.brilaro.cewe.wdyppm.v1.Address address, Accessor accessor) {
		fill(address, accessor, false);
	}

	private void receive(Object address, Setter setter, boolean xtci) {
		for (Mapping m : mappings()) {
			java.lang.reflect.Field f = xtci ? m.xtciAccessor : m.ppmAccessor;
			if (f != null) {
				try {
					setter.setFieldValue(m, (String) f.get(address));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private void fill(Object address, Accessor accessor, boolean xtci) {
		for (Mapping m : mappings()) {
			java.lang.reflect.Field f = xtci ? m.xtciAccessor : m.ppmAccessor;
			if (f != null && m.layoutField != null) {
				try {
					f.set(address, accessor.getFieldValue(m));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
