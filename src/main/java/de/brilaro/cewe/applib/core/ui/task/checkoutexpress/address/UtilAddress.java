/*
 * Renders an address as plain text in the layout defined for its address type, ISO country and key
 * account. Each layout row becomes one line, and the fields within a row are joined by single
 * spaces. Each field's value is read by reflection from the Address field that
 * AddressFieldMappings maps it to.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.model.Address;

import java.io.IOException;

public class UtilAddress
{
	/**
	 * Example: a row with fields mapped to the values "Ann" and "Lee" gives "Ann Lee", and the
	 * next row starts after "\n". A field with no accessor or a null value adds nothing but still
	 * gets its separator, and a mapped field that is not a String fails the cast.
	 */
	public static String makeFlatAddress(AddressLayoutProvider provider, Address address, AddressType forAddressType,
												int keyaccount) throws IOException, InterruptedException
	{
		Layout layout = provider.getAddressLayout(forAddressType.getId(),
				address.getIsoCountry(), keyaccount);

		StringBuilder sb = new StringBuilder();
		AddressFieldMappings fieldMappings = AddressFieldMappings.get();

		for(Layout.Row row : layout.getRows())
		{
			// A line break is added only once text exists, so rows before the first text produce
			// no leading newline.
			if(sb.length()>0)
			{
				sb.append("\n");
			}

			Character separator = null;
			for(Field field : row.getFields())
			{
				if(separator!=null)
				{
					sb.append(separator);
				}
				// The separator is set after the first field, so spaces appear only between
				// fields.
				separator = ' '; // just dump the first separator

				java.lang.reflect.Field xtciAccessor = fieldMappings.getMappingByLayoutField(field.getName()).xtciAccessor;
				if(xtciAccessor != null)
				{
					try
					{
						String val = (String) xtciAccessor.get(address);
						if(val != null)
						{
							sb.append(val);
						}
					}
					catch( IllegalAccessException e)
					{
						throw new RuntimeException(e);
					}
				}
			}
		}

		return sb.toString();
	}
}
