package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.property.Properties;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The stored form of one image effect of an area: the interface of its {@link FilterSettings}
 * and their values.
 */
@Root(name = "filter")
public class ImageEffect implements MarshalledObject, Hashable, Serializable {

	@Attribute
	private String type;

	@ElementList(entry = "value")
	private List<PropertyEntry> values;

	private transient FilterSettings filterSettings;

	public void setFilterSettings(FilterSettings settings) {
		this.filterSettings = settings;
		// the stored form is taken at once: a copy of the document (Java serialization) keeps only it
		beforeMarshal();
	}

	/**
	 * The settings; after unmarshalling they are made from the stored interface and values.
	 */
	public FilterSettings getFilterSettings() {
		if (filterSettings == null && type != null) {
			try {
				Class<?> c = Class.forName(type);
				FilterSettings s = (FilterSettings) Properties.create(c);
				PropertyEntry.read(c, s, values);
				filterSettings = s;
			} catch (ClassNotFoundException e) {
				throw new ProjectDocument.ValidationException("unknown filter: " + type);
			}
		}
		return filterSettings;
	}

	@Override
	public void beforeMarshal() {
		if (filterSettings == null) {
			return;
		}
		Class<?> c = filterSettings.getClass().getInterfaces()[0];
		type = c.getName();
		values = PropertyEntry.write(c, filterSettings);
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
