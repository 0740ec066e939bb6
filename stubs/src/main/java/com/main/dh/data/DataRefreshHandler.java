package com.main.dh.data;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's live push of new records to its clients: it logs each update.
 */
public class DataRefreshHandler {

	private static final Logger logger = Logger.getLogger(DataRefreshHandler.class);

	private static final DataRefreshHandler INSTANCE = new DataRefreshHandler();

	public static DataRefreshHandler getInstance() {
		return INSTANCE;
	}

	public void onDataUpdate(String data, String type) {
		logger.info("Data update for " + type + ": " + data);
	}
}
