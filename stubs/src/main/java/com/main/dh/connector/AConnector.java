package com.main.dh.connector;

import com.main.dh.data.DataStorageHandler;
import com.main.dh.db.DHDbUtil;
import com.main.dh.db.DataTypeImageMap;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataHandlerException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the platform's base class of connectors: the jobs every connector writes, the
 * defaults of the others, and the helpers the platform gives them over its storage.
 */
public abstract class AConnector {

	public abstract String testConnection(JSONObject jsonObject, DataHandlerSettings diSettings) throws Exception;

	public abstract String getTables(JSONObject jsonObject, DataHandlerSettings diSettings) throws Exception;

	public abstract String getRelationShip(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException;

	public abstract String getEntities(JSONObject jsonObject, DataHandlerSettings diSettings) throws Exception;

	public abstract String saveData(JSONObject jsonObject, DataHandlerSettings diSettings) throws DataHandlerException;

	public String validateEntities(JSONObject jsonObject, DataHandlerSettings diSettings) throws Exception {
		throw new UnsupportedOperationException("Command Not Supported");
	}

	public String deleteConsumer(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException, IOException {
		throw new UnsupportedOperationException("Command Not Supported");
	}

	/**
	 * The columns of the stored table db.indexName as {"mapping":[{columnName, orginalColumnName,
	 * columnDisplayName, dataType, Id}]}; empty when there is no such table.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getMapping(DataHandlerSettings diSettings, String type, String indexName, boolean isFromDataHub,
			String db) throws DataHandlerException {
		JSONArray mapping = new JSONArray();
		try (Connection connection = new DHDbUtil().getDbConnection(diSettings);
				ResultSet columns = connection.getMetaData().getColumns(null, db,
						escapePattern(indexName, connection.getMetaData().getSearchStringEscape()), null)) {
			while (columns.next()) {
				JSONObject column = new JSONObject();
				String name = columns.getString("COLUMN_NAME");
				column.put("columnName", name);
				column.put("orginalColumnName", name);
				column.put("columnDisplayName", name);
				column.put("dataType", DataTypeImageMap.getInstance().getDataType(columns.getString("TYPE_NAME")));
				column.put("Id", columns.getInt("ORDINAL_POSITION"));
				mapping.add(column);
			}
		} catch (SQLException e) {
			throw new DataHandlerException(e, e.getMessage(), DataHandlerErrorCodes.JDBC_ERROR_CODE);
		}
		JSONObject result = new JSONObject();
		result.put("mapping", mapping);
		return result;
	}

	/** The name as a metadata pattern that matches only itself. */
	private static String escapePattern(String name, String escape) {
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	/**
	 * Stores one JSON record, or each element of an array, into db.indexName: nested keys joined
	 * with "_", keys renamed by displayNamesMap, and the columns of dateFormatMap rewritten as
	 * yyyy-MM-dd HH:mm:ss in UTC.
	 */
	@SuppressWarnings("unchecked")
	public void parseData(Object json, String indexName, String type, Map<String, String> dataTypeMap,
			Map<String, String> displayNamesMap, Map<String, String> dateFormatMap, DataHandlerSettings diSettings,
			String dbType, boolean limitedData, String db) throws DataHandlerException {
		if (json instanceof JSONArray) {
			for (Object element : (JSONArray) json) {
				parseData(element, indexName, type, dataTypeMap, displayNamesMap, dateFormatMap, diSettings, dbType,
						limitedData, db);
			}
			return;
		}
		JSONObject record = new JSONObject();
		flatten((JSONObject) json, null, record, displayNamesMap);
		for (Map.Entry<String, String> dateFormat : dateFormatMap.entrySet()) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(dateFormat.getValue());
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				parser.setTimeZone(TimeZone.getTimeZone("UTC"));
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				record.put(dateFormat.getKey(), formatter.format(parser.parse(record.get(dateFormat.getKey()).toString())));
			} catch (Exception e) {
				// A value that is missing or does not parse is kept as it is.
			}
		}
		JSONObject options = new JSONObject();
		options.put("data", record.toJSONString());
		options.put("columns", new ArrayList<String>(record.keySet()));
		options.put("dataTypeMap", dataTypeMap);
		new DataStorageHandler().processData(diSettings, null, null, options, dbType, false, indexName, db, false,
				false, null, null, type, false, null, null);
	}

	@SuppressWarnings("unchecked")
	private void flatten(JSONObject json, String path, JSONObject record, Map<String, String> displayNamesMap) {
		for (Object entry : json.entrySet()) {
			Map.Entry<String, Object> field = (Map.Entry<String, Object>) entry;
			String key = path == null ? field.getKey() : path + "_" + field.getKey();
			if (field.getValue() instanceof JSONObject) {
				flatten((JSONObject) field.getValue(), key, record, displayNamesMap);
			} else {
				record.put(displayNamesMap.getOrDefault(key, key), field.getValue());
			}
		}
	}

	/**
	 * Puts in place of each "?" of the query, in order, the stored maximum of the matching sync
	 * column of db.indexName, or the last run's timestamp where there is none.
	 */
	public String replaceQueryWithmaxValues(String indexName, String type, String query, JSONArray syncDataTypes,
			JSONArray syncColumns, String lastExecutedDate, DataHandlerSettings diSettings, boolean isWorkspace,
			String dbType, String db) throws DataHandlerException {
		for (int i = 0; i < syncColumns.size(); i++) {
			Object max = null;
			try (Connection connection = new DHDbUtil().getDbConnection(diSettings);
					ResultSet rs = connection.createStatement().executeQuery("SELECT MAX("
							+ DataStorageHandler.quote(syncColumns.get(i).toString()) + ") FROM "
							+ DataStorageHandler.table(db, indexName))) {
				max = rs.next() ? rs.getObject(1) : null;
			} catch (SQLException e) {
				// No stored table or column yet: the last run's timestamp is used.
			}
			String dataType = syncDataTypes.get(i).toString();
			String value;
			if (max == null) {
				value = "TIMESTAMP '" + lastExecutedDate.replace("'", "''") + "'";
			} else if ("number".equals(dataType)) {
				value = max.toString();
			} else {
				value = ("date".equals(dataType) || "datetime".equals(dataType) ? "TIMESTAMP '" : "'")
						+ max.toString().replace("'", "''") + "'";
			}
			query = query.replaceFirst("\\?", Matcher.quoteReplacement(value));
		}
		return query;
	}
}
