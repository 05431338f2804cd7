package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The error code of an XTCI answer; 0 is no error. A lockdown tells how long to wait.
 */
@Root(name = "errorcode")
public class ErrorCode {

	@Attribute
	private int value;

	@Attribute
	private int waitTimeInSec;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getWaitTimeInSec() {
		return waitTimeInSec;
	}

	public void setWaitTimeInSec(int waitTimeInSec) {
		this.waitTimeInSec = waitTimeInSec;
	}

	public ErrorCode() {
	}

	public ErrorCode(int value) {
		this.value = value;
	}
}
