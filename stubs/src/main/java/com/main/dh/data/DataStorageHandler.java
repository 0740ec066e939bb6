package com.main.dh.data;

import com.main.dh.db.DHDbUtil;
import com.main.dh.db.DataTypeImageMap;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataStorageHandlerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the platform's storage (its ClickHouse): each storage database is a schema of the
 * H2 database named in the settings, and each index a table in it.
 */
public class DataStorageHandler {

	public void deleteTableIfExisits(String table, String db, DataHandlerSettings settings)
			throws DataStorageHandlerException {
		try (Connection connection = new DHDbUtil().getDbConnection(settings)) {
			Statement statement = connection.createStatement();
			statement.execute("CREATE SCHEMA IF NOT EXISTS " + quote(db));
			statement.execute("DROP TABLE IF EXISTS " + table(db, table));
		} catch (Exception e) {
			throw new DataStorageHandlerException(e, e.getMessage(), DataHandlerErrorCodes.JDBC_ERROR_CODE);
		}
	}

	/**
	 * Writes into db.indexName, creating the schema, the table and new columns: every row of the
	 * result set or, without one, the JSON record options.data with the columns options.columns of
	 * the types options.dataTypeMap. The flags and the arguments after reportType that the stand-in
	 * does not use are kept as the platform's callers pass them. Returns the table name written.
	 */
	public String processData(DataHandlerSettings settings, ResultSet resultSet, JSONArray reportColumns,
			JSONObject options, String dbType, boolean isFromTemp, String indexName, String db, boolean isUpdate,
			boolean fromDataScheduler, Object uniqueColumns, Object refreshType, String reportType,
			boolean isWorkspace, Object filter, Object parameters) throws DataStorageHandlerException {
		String table = table(db, indexName);
		Map<String, String> columnTypes = new LinkedHashMap<String, String>();
		try (Connection connection = new DHDbUtil().getDbConnection(settings)) {
			Statement statement = connection.createStatement();
			statement.execute("CREATE SCHEMA IF NOT EXISTS " + quote(db));
			statement.execute("CREATE TABLE IF NOT EXISTS " + table + "()");
			if (resultSet != null) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					columnTypes.put(metaData.getColumnLabel(i),
							DataTypeImageMap.getInstance().getDataType(metaData.getColumnTypeName(i)));
				}
				PreparedStatement insert = prepare(connection, table, columnTypes);
				while (resultSet.next()) {
					for (int i = 1; i <= columnTypes.size(); i++) {
						insert.setObject(i, resultSet.getObject(i));
					}
					insert.addBatch();
				}
				insert.executeBatch();
			} else {
				JSONObject record = (JSONObject) new JSONParser().parse(options.get("data").toString());
				Map<?, ?> dataTypeMap = options.get("dataTypeMap") == null ? Collections.emptyMap()
						: (Map<?, ?>) options.get("dataTypeMap");
				for (Object column : (Collection<?>) options.get("columns")) {
					if (column != null) {
						columnTypes.put(column.toString(), (String) dataTypeMap.get(column));
					}
				}
				PreparedStatement insert = prepare(connection, table, columnTypes);
				int i = 1;
				for (String column : columnTypes.keySet()) {
					Object value = record.get(column);
					insert.setObject(i++, value == null || value.toString().isEmpty() ? null : value.toString());
				}
				insert.execute();
			}
			return indexName;
		} catch (Exception e) {
			throw new DataStorageHandlerException(e, e.getMessage(), DataHandlerErrorCodes.JDBC_ERROR_CODE);
		}
	}

	/** Adds the missing columns to the table and prepares an insert of all the given columns. */
	private PreparedStatement prepare(Connection connection, String table, Map<String, String> columnTypes)
			throws Exception {
		List<String> columns = new ArrayList<String>();
		for (Map.Entry<String, String> column : columnTypes.entrySet()) {
			connection.createStatement().execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS "
					+ quote(column.getKey()) + " " + sqlType(column.getValue()));
			columns.add(quote(column.getKey()));
		}
		return connection.prepareStatement("INSERT INTO " + table + " (" + StringUtils.join(columns, ',')
				+ ") VALUES (" + StringUtils.repeat("?", ",", columns.size()) + ")");
	}

	private static String sqlType(String dataType) {
		if ("number".equals(dataType)) {
			return "DOUBLE PRECISION";
		}
		return "date".equals(dataType) || "datetime".equals(dataType) ? "TIMESTAMP" : "VARCHAR";
	}

	/** The quoted name of the storage table indexName in the storage database db. */
	public static String table(String db, String indexName) {
		return quote(db) + "." + quote(indexName);
	}

	public static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
