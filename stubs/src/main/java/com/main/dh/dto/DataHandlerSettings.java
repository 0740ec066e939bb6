package com.main.dh.dto;

import java.util.Properties;

/**
 * Stand-in for the platform's settings: the storage and metadata database (H2) and the names of
 * the storage databases, read from a settings file.
 */
public class DataHandlerSettings {

	private final Properties properties;

	public DataHandlerSettings(Properties properties) {
		this.properties = properties;
	}

	public String getClickHouseDataHubDB() {
		return properties.getProperty("datahub.db", "datahub");
	}

	public String getClickHouseDataWorkspaceDB() {
		return properties.getProperty("workspace.db", "workspace");
	}

	public String getClickHouseDataModelDB() {
		return properties.getProperty("datamodel.db", "datamodel");
	}

	public String getDbUrl() {
		return properties.getProperty("db.url");
	}

	public String getDbUser() {
		return properties.getProperty("db.user", "sa");
	}

	public String getDbPassword() {
		return properties.getProperty("db.password", "");
	}
}
