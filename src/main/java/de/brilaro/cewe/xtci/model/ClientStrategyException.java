package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A partner's own way of connecting, registering users and resetting passwords (e.g. "goto_url" with its target).
 */
@Root(name = "clientstrategyexception")
public class ClientStrategyException {

	@Attribute
	private String connectStrategy;

	@Attribute
	private String connectTarget;

	@Attribute
	private String passwordStrategy;

	@Attribute
	private String passwordTarget;

	@Attribute
	private String userinsertStrategy;

	@Attribute
	private String userinsertTarget;

	public String getConnectStrategy() {
		return connectStrategy;
	}

	public void setConnectStrategy(String connectStrategy) {
		this.connectStrategy = connectStrategy;
	}

	public String getConnectTarget() {
		return connectTarget;
	}

	public void setConnectTarget(String connectTarget) {
		this.connectTarget = connectTarget;
	}

	public String getPasswordStrategy() {
		return passwordStrategy;
	}

	public void setPasswordStrategy(String passwordStrategy) {
		this.passwordStrategy = passwordStrategy;
	}

	public String getPasswordTarget() {
		return passwordTarget;
	}

	public void setPasswordTarget(String passwordTarget) {
		this.passwordTarget = passwordTarget;
	}

	public String getUserinsertStrategy() {
		return userinsertStrategy;
	}

	public void setUserinsertStrategy(String userinsertStrategy) {
		this.userinsertStrategy = userinsertStrategy;
	}

	public String getUserinsertTarget() {
		return userinsertTarget;
	}

	public void setUserinsertTarget(String userinsertTarget) {
		this.userinsertTarget = userinsertTarget;
	}
}
