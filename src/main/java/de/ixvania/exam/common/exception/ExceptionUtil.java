/*
 * Builds one text from a throwable and its whole cause chain: each message, optionally followed by
 * the class name and stack frames, with a "Caused by:" header between links.
 */
package de.ixvania.exam.common.exception;

public class ExceptionUtil
{
	public static String getErrorOutput(Throwable t, boolean includeStacktrace)
	{
		String text = "";
		Throwable throwable = t;
		while (throwable != null)
		{
			// A null message is appended as the text "null".
			text += throwable.getMessage() + "\n";
			if(includeStacktrace)
			{
				text += stackTraceToString(throwable) + "\n";
			}
			throwable = throwable.getCause();
			if(throwable != null)
			{
				text += "\nCaused by:\n";
			}
		}
		return text;
	}

	private static String stackTraceToString(Throwable e)
	{
		String s = "\n" + e.getClass().getName() + ":\n";
		for (StackTraceElement ste : e.getStackTrace())
		{
			s += ste.toString() + "\n";
		}
		return s;
	}
}
