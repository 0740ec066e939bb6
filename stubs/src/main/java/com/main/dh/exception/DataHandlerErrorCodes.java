package com.main.dh.exception;

/**
 * Stand-in for the platform's error codes.
 */
public class DataHandlerErrorCodes {

	public static final String OTHER = "CI-DI-000";

	public static final String JDBC_ERROR_CODE = "CI-DI-012";
}
