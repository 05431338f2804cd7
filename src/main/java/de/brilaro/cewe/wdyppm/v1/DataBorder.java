/*
 * Stores an area's border settings for XML. beforeMarshal turns the current settings into a type
 * name and a list of property entries. After unmarshalling, getBorderSettings rebuilds the
 * settings lazily from those two fields through BorderFactory, using the first interface the
 * settings class implements. hash covers only the stored type and values, so it reflects the
 * settings as of the last marshal or unmarshal.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.cewe.wdyppm.v1.border.BorderFactory;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The stored form of an area's {@link BorderSettings}: the border's kind and its values.
 */
@Root(name = "border")
public class DataBorder implements MarshalledObject, Hashable, Serializable {

	@Attribute
	private String type;

	@ElementList(entry = "value")
	private List<PropertyEntry> values;

	/**
	 * Transient, so Java serialization keeps only type and values, and getBorderSettings rebuilds
	 * the settings from them.
	 */
	private transient BorderSettings borderSettings;

	public void setBorderSettings(BorderSettings settings) {
		this.borderSettings = settings;
	}

	/**
	 * The settings; after unmarshalling they are made from the stored kind and values.
	 */
	public BorderSettings getBorderSettings() {
		if (borderSettings == null && type != null) {
			BorderSettings s = BorderFactory.create(type);
			// The first implemented interface decides which properties are read, so the order of
			// the interfaces on the settings class matters.
			PropertyEntry.read(s.getClass().getInterfaces()[0], s, values);
			borderSettings = s;
		}
		return borderSettings;
	}

	@Override
	public void beforeMarshal() {
		// Without settings, the stored type and values stay as they are.
		if (borderSettings == null) {
			return;
		}
		type = BorderFactory.getTypeName(borderSettings);
		values = PropertyEntry.write(borderSettings.getClass().getInterfaces()[0], borderSettings);
	}

	@Override
	public void hash(HashCalculator hc) {
		hc.update(type);
		if (values != null) {
			for (PropertyEntry e : values) {
				hc.update(e.name);
				hc.update(e.value);
			}
		}
	}
}
