/*
 * Holds the platform line separator and reads a text stream into one string.
 */
package de.brilaro.android.core.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Locale;

public class UtilsString
{
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	static
	{
		DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
	}

	/**
	 * Reads lines in the default charset and ends each one, including the last, with
	 * LINE_SEPARATOR; an empty stream yields "". Read errors become RuntimeException, and the
	 * stream stays open.
	 */
	public static String loadTextFromFile(InputStream is)
	{
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder bufWriter = new StringBuilder();
		try
		{
			String line;
			while ((line = bufReader.readLine()) != null)
			{
				bufWriter.append(line).append(LINE_SEPARATOR);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return bufWriter.toString();
	}
}
