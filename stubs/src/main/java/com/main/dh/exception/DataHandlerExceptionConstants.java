package com.main.dh.exception;

/**
 * Stand-in for the platform's error messages.
 */
public class DataHandlerExceptionConstants {

	public static final String DATABASE_CONNECTION_EXCEPTION = "Database connection error";
}
