package com.main.dh.exception;

/**
 * Stand-in for the platform's exception for a column named with a reserved word.
 */
public class ReservedWordsUsageException extends DataHandlerException {

	private static final long serialVersionUID = 1L;

	public ReservedWordsUsageException(String message, String detail, int connectionId, String columnName) {
		super(null, message + ": " + columnName + " (connection " + connectionId + ") " + detail,
				DataHandlerErrorCodes.OTHER);
	}
}
