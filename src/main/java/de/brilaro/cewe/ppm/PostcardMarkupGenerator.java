/*
 * Builds the address markup of a postcard: it looks up the private postcard address layout for the
 * locale's country and the keyaccount, collects the address's values under their layout field
 * names, and writes each layout row as one text line before wrapping the text as HTML markup. The
 * one-argument form does this for the example address.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The markup of a postcard's address: the address's fields in the rows of the postcard address
 * layout of the resources' country, one line per row.
 */
public final class PostcardMarkupGenerator {

	private PostcardMarkupGenerator() {
	}

	/**
	 * The markup of the example address (PostcardEditor.getAddressExample).
	 */
	public static String getPostcardMarkup(CWResourcesFactory resources) throws IOException, InterruptedException {
		return getPostcardMarkup(resources, PostcardEditor.getAddressExample(resources));
	}

	public static String getPostcardMarkup(CWResourcesFactory resources, Address address) throws IOException, InterruptedException {
		int keyaccount = resources.getArticleProvider().getKeyaccount();
		Layout layout = resources.getAddressLayoutProvider().getAddressLayout(AddressLayoutProvider.LayoutType.POSTCARD_PRIVATE,
				resources.getLocale().getCountry(), keyaccount);
		Map<String, String> values = new HashMap<>();
		// Values are keyed by layout field name, so each layout field finds its value by name.
		AddressFieldMappings.get().receivePPMAddress(address, (mapping, value) -> values.put(mapping.layoutField, value));
		StringBuilder text = new StringBuilder();
		for (Layout.Row row : layout.getRows()) {
			StringBuilder line = new StringBuilder();
			for (Field f : row.getFields()) {
				String v = values.get(f.getName());
				// Null or blank values are skipped, and values are trimmed, so a row with zip
				// "12345" and city "Sampletown" becomes "12345 Sampletown".
				if (v != null && !v.trim().isEmpty()) {
					if (line.length() > 0) {
						line.append(' ');
					}
					line.append(v.trim());
				}
			}
			// A row with no values adds no line, so the text never holds empty lines.
			if (line.length() > 0) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(line);
			}
		}
		// The cast picks the String overload of editHTML.
		HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML((String) null);
		html.setText(text.toString());
		return html.getMarkup();
	}
}
