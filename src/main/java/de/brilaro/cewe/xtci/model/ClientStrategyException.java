/*
 * Holds the per-partner overrides as plain string attributes. Each strategy field is paired with a
 * target field, and the "0"/"1" flags stay text, so they must be compared as strings rather than
 * read as booleans.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A partner's own way of connecting, registering users and resetting passwords (e.g. "goto_url" with its target),
 * of showing the customer's account, and its sign-in client (encrypted id and secret), whether login data may be edited
 * ("0"/"1") and whether the terms checkbox shows ("0"/"1").
 */
@Root(name = "clientstrategyexception")
public class ClientStrategyException {

	/**
	 * Paired with connectTarget below; the strategy tells how the target is to be used.
	 */
	@Attribute
	private String connectStrategy;

	@Attribute
	private String connectTarget;

	/**
	 * Paired with passwordTarget, as the connect fields are.
	 */
	@Attribute
	private String passwordStrategy;

	@Attribute
	private String passwordTarget;

	/**
	 * Paired with userinsertTarget for registering users.
	 */
	@Attribute
	private String userinsertStrategy;

	@Attribute
	private String userinsertTarget;

	/**
	 * appId and appSec together make up the sign-in client; appSec is kept as the string the XML
	 * carries.
	 */
	@Attribute
	private String appId;

	@Attribute
	private String appSec;

	/**
	 * "0" or "1" as text.
	 */
	@Attribute
	private String logindataEditing;

	/**
	 * Paired with myAccountTarget for showing the customer's account.
	 */
	@Attribute
	private String myAccountStrategy;

	@Attribute
	private String myAccountTarget;

	/**
	 * "0" or "1" as text, telling whether the terms checkbox shows.
	 */
	@Attribute
	private String showAgbCheckbox;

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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSec() {
		return appSec;
	}

	public void setAppSec(String appSec) {
		this.appSec = appSec;
	}

	public String getLogindataEditing() {
		return logindataEditing;
	}

	public void setLogindataEditing(String logindataEditing) {
		this.logindataEditing = logindataEditing;
	}

	public String getMyAccountStrategy() {
		return myAccountStrategy;
	}

	public void setMyAccountStrategy(String myAccountStrategy) {
		this.myAccountStrategy = myAccountStrategy;
	}

	public String getMyAccountTarget() {
		return myAccountTarget;
	}

	public void setMyAccountTarget(String myAccountTarget) {
		this.myAccountTarget = myAccountTarget;
	}

	public String getShowAgbCheckbox() {
		return showAgbCheckbox;
	}

	public void setShowAgbCheckbox(String showAgbCheckbox) {
		this.showAgbCheckbox = showAgbCheckbox;
	}
}
