package de.brilaro.cewe.xtci;

/**
 * XTCI could not be reached or answered with something that is no XTCI answer; the code is the
 * HTTP status, or -1 without one.
 */
public class XTCIServiceException extends CodeException {

	public static final int NO_STATUS = -1;

	public XTCIServiceException(String message, Throwable cause) {
		super(NO_STATUS, message, cause);
	}

	public XTCIServiceException(int httpStatus, String message) {
		super(httpStatus, message, null);
	}
}
