package de.brilaro.cewe.wdyppm.v1;

/**
 * Makes the markup of an {@link AreaHtmlWithAddress} from its address.
 */
public interface AddressMarkupGenerator {

	String createMarkup(Data data);
}
