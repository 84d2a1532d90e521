package com.galletro.common.log;

/**
 * Logging for the osmetrics classes. Every line goes to standard error.
 */
public class ProLog
{
	/**
	 * Writes "subsystem: text".
	 */
	public static void logd(String subsystem, String text)
	{
		System.err.println(subsystem + ": " + text);
	}

	/**
	 * The message ids stand for messages kept outside this project, so the id itself is the text.
	 */
	public static String format(long id)
	{
		return (Long.toString(id));
	}

	/**
	 * Writes the message and the throwable's own toString().
	 */
	public static void logX(Throwable t, String message)
	{
		System.err.println(message + ": " + t);
	}
}
