package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.model.XTCIResponse;

import java.io.IOException;

/**
 * XTCI answered with an error; the code is the one of the answer's head.
 */
public class XTCIException extends CodeException {

	/**
	 * The codes XTCI answers a coupon check with when the coupon cannot be used.
	 */
	public static final int COUPON_ERROR_FIRST = 63;
	public static final int COUPON_ERROR_LAST = 79;

	private final XTCIResponse mResponse;

	public XTCIException(XTCIResponse response, Throwable cause) {
		super(response == null ? 0 : response.getErrorCodeValue(), message(response), cause);
		mResponse = response;
	}

	public XTCIException(int errorcode, String message) {
		super(errorcode, message, null);
		mResponse = null;
	}

	private static String message(XTCIResponse response) {
		if (response == null) {
			return "XTCI error";
		}
		String text = response.getHead() == null || response.getHead().getErrortext() == null ? null : response.getHead().getErrortext().getValue();
		return "XTCI error " + response.getErrorCodeValue() + (text == null ? "" : ": " + text);
	}

	/**
	 * The error answer, null when there was none.
	 */
	public XTCIResponse getResponse() {
		return mResponse;
	}

	public int getErrorcode() {
		return getCode();
	}

	private static XTCIException find(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c instanceof XTCIException) {
				return (XTCIException) c;
			}
			if (c.getCause() == c) {
				break;
			}
		}
		return null;
	}

	/**
	 * Tells whether the throwable, or one of its causes, is an XTCI error with one of the codes.
	 */
	public static boolean isException(Throwable t, int... codes) {
		XTCIException e = find(t);
		if (e == null) {
			return false;
		}
		for (int code : codes) {
			if (e.getErrorcode() == code) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether the throwable, or one of its causes, is an error of a coupon check.
	 */
	public static boolean isCouponException(Throwable t) {
		XTCIException e = find(t);
		return e != null && e.getErrorcode() >= COUPON_ERROR_FIRST && e.getErrorcode() <= COUPON_ERROR_LAST;
	}

	/**
	 * Tells whether XTCI could not be reached: the throwable, or one of its causes, is an I/O
	 * failure or a failure of the service.
	 */
	public static boolean isNetworkException(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c instanceof IOException || c instanceof XTCIServiceException) {
				return true;
			}
			if (c.getCause() == c) {
				break;
			}
		}
		return false;
	}

	/**
	 * The error answer of the XTCI error with the code in the throwable or its causes, null when
	 * there is none.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends XTCIResponse> T getResponseFromThrowable(Throwable t, int code) {
		XTCIException e = find(t);
		return e != null && e.getErrorcode() == code ? (T) e.getResponse() : null;
	}
}
