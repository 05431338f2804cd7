/*
 * Checked exception for this model package, offering the four standard Exception constructors,
 * which pass the message and cause through.
 */
package de.brilaro.cewe.applib.core.maic.service.model;

public class MaicException extends Exception
{
	public MaicException()
	{
		super();
	}

	public MaicException(String message)
	{
		super(message);
	}

	public MaicException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MaicException(Throwable cause)
	{
		super(cause);
	}
}
