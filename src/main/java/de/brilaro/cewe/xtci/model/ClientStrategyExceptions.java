/*
 * Wraps the list of clientstrategyexception elements so they can be nested as one element.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of client strategy exceptions.
 */
@Root(name = "clientstrategyexceptions")
public class ClientStrategyExceptions {

	/**
	 * Each entry element is mapped to one ClientStrategyException.
	 */
	@ElementList(entry = "clientstrategyexception")
	private List<ClientStrategyException> clientStrategyExceptions;

	public List<ClientStrategyException> getClientStrategyExceptions() {
		return clientStrategyExceptions;
	}

	public void setClientStrategyExceptions(List<ClientStrategyException> clientStrategyExceptions) {
		this.clientStrategyExceptions = clientStrategyExceptions;
	}
}
