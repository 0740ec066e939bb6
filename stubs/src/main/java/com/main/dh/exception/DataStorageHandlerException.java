package com.main.dh.exception;

/**
 * Stand-in for the platform's storage failure.
 */
public class DataStorageHandlerException extends DataHandlerException {

	private static final long serialVersionUID = 1L;

	public DataStorageHandlerException(Throwable cause, String message, String errorCode) {
		super(cause, message, errorCode);
	}
}
