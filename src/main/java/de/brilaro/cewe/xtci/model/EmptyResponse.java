package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * An answer without content.
 */
@Root(name = "response")
public class EmptyResponse extends XTCIResponse {


}
