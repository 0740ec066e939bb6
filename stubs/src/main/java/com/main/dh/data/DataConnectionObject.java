package com.main.dh.data;

import com.main.dh.db.DHDbUtil;
import com.main.dh.exception.DataHandlerException;

/**
 * Stand-in for the platform's check of connection values: the same rule as DHDbUtil.validateData.
 */
public class DataConnectionObject {

	public static String validateData(String data) throws DataHandlerException {
		return DHDbUtil.validateData(data);
	}
}
