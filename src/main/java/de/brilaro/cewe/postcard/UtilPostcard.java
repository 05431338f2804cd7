package de.brilaro.cewe.postcard;

import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.wdyppm.v1.Address;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the postcard flow.
 */
public final class UtilPostcard {

	private UtilPostcard() {
	}

	/**
	 * The postcard's address as an XTCI address (to be checked by the service), field by field as
	 * the address field mappings pair them.
	 */
	public static de.brilaro.cewe.xtci.model.Address convertAddresses(Address address) {
		Map<String, String> values = new HashMap<>();
		AddressFieldMappings.get().receivePPMAddress(address, (mapping, value) -> values.put(mapping.layoutField, value));
		de.brilaro.cewe.xtci.model.Address xtci = new de.brilaro.cewe.xtci.model.Address();
		AddressFieldMappings.get().fillXTCIAddress(xtci, mapping -> values.get(mapping.layoutField));
		if (xtci.getIsoCountry() == null) {
			xtci.setIsoCountry(address.getIsoCountry());
		}
		return xtci;
	}
}
