package com.main.dh.db;

/**
 * Stand-in for the platform's map of SQL type names to its data types: number, date, datetime or
 * string.
 */
public class DataTypeImageMap {

	private static final DataTypeImageMap INSTANCE = new DataTypeImageMap();

	public static DataTypeImageMap getInstance() {
		return INSTANCE;
	}

	public String getDataType(String sqlTypeName) {
		String type = sqlTypeName == null ? "" : sqlTypeName.toUpperCase();
		if (type.matches("(TINYINT|SMALLINT|INT|INTEGER|BIGINT|BYTEINT|DECIMAL|NUMERIC|NUMBER|REAL|FLOAT|DOUBLE|DOUBLE PRECISION|DECFLOAT).*")) {
			return "number";
		}
		if (type.equals("DATE")) {
			return "date";
		}
		return type.startsWith("TIMESTAMP") ? "datetime" : "string";
	}
}
