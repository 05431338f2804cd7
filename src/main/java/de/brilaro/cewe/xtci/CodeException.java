package de.brilaro.cewe.xtci;

/**
 * A failure of XTCI that carries a code: an error answer of XTCI ({@link XTCIException}) or a
 * failure of the service itself ({@link XTCIServiceException}).
 */
public class CodeException extends Exception {

	private final int mCode;

	public CodeException(int code, String message, Throwable cause) {
		super(message, cause);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
