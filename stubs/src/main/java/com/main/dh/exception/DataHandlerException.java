package com.main.dh.exception;

/**
 * Stand-in for the platform's exception: a message with an error code such as CI-DI-017.
 */
public class DataHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public DataHandlerException(Throwable cause, String message, String errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getDetailedMessage() {
		return getCause() == null ? getMessage() : DHExceptionMessage.getExceptionMessage(getCause());
	}
}
