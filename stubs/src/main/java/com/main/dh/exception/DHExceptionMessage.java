package com.main.dh.exception;

/**
 * Stand-in for the platform's helper that gives the text of an exception, with its causes.
 */
public class DHExceptionMessage {

	public static String getExceptionMessage(Throwable e) {
		StringBuilder text = new StringBuilder(String.valueOf(e));
		for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
			text.append(" caused by ").append(cause);
		}
		return text.toString();
	}
}
