/*
 * Connects to a Teradata database over JDBC for a data-import connector: it tests credentials,
 * lists the tables, views and procedures of a database, describes the columns of chosen tables,
 * checks a query and starts imports. Most public methods read their connection settings (url,
 * port, dbuser, dbPassword, schemaname) from a JSON request, build the same jdbc:teradata URL and
 * answer with a JSON string. getEntities first calls generateQueryAndGetCreatedIndex, which builds
 * a capped SELECT and runs a TeraDataImporterThread in the calling thread; only then does it
 * describe the resulting columns. saveData runs a later sync through the same importer with a
 * completion handler. The class keeps no fields apart from its static logger.
 */
package com.welnonia.connector.teradata;

import com.main.dh.connector.AConnector;
import com.main.dh.data.DataConnectionObject;
import com.main.dh.data.DataSyncCompletionHandler;
import com.main.dh.db.DHDbUtil;
import com.main.dh.db.DataTypeImageMap;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DHExceptionMessage;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataHandlerException;
import com.main.dh.exception.ReservedWordsUsageException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Teradata implementation of the AConnector operations; each call opens its own JDBC connection
 * and closes it before returning.
 */
public class TeraDataConnectionFactory extends AConnector {

	private static final Logger logger = Logger.getLogger(TeraDataConnectionFactory.class);

	/**
	 * Checks that the supplied credentials can open a connection and query the system catalog for
	 * the given schema. It returns {"success":true} on success. On any failure it throws a
	 * DataHandlerException with code CI-DI-013, so callers see failure as that exception rather
	 * than as a false flag.
	 */
	@SuppressWarnings("unchecked")
	public String testConnection(JSONObject jsonObject, DataHandlerSettings diSettings) throws DataHandlerException, Exception {
		logger.info("Enter Control to testConnection() of " + this.getClass().getName());
		JSONObject responseObject = new JSONObject();
		Connection con = null;
		try {
			// Loads the Teradata driver class so that DriverManager can resolve the jdbc:teradata
			// URL below.
			Class.forName("com.teradata.jdbc.TeraDriver");
			String url = DataConnectionObject.validateData((String) jsonObject.get("url"));
			String port = DataConnectionObject.validateData((String) jsonObject.get("port"));
			String dbuser = DataConnectionObject.validateData((String) jsonObject.get("dbuser"));
			String dbPassword = DataConnectionObject.validateData((String) jsonObject.get("dbPassword"));
			String schemaName = DataConnectionObject.validateData((String) jsonObject.get("schemaname"));
			String connectionURL = "jdbc:teradata://" + url + "/database=" + schemaName + ",DBS_PORT=" + port;
			con = DriverManager.getConnection(connectionURL, dbuser, dbPassword);
			// The query reads at most one regular table (TableKind 'T') of the schema, so it
			// succeeds even when the schema has no tables; an empty result is still counted as
			// success.
			PreparedStatement st = con.prepareStatement(
					"SELECT TOP 1  DatabaseName, TableName\tFROM    DBC.TablesV WHERE   TableKind = 'T' and     DatabaseName = ?"
							+ " ORDER BY    TableName ");
			st.setString(1, schemaName);
			st.executeQuery();
			responseObject.put("success", true);
		} catch (SQLException e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			// This flag is set before the throw, so it never reaches the caller.
			responseObject.put("success", false);
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		} catch (Exception e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			responseObject.put("success", false);
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		} finally {
			// The connection is closed even when the catch blocks rethrow; a failure while closing
			// is only logged, so it cannot hide the original exception.
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
					e.printStackTrace();
					logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
				}
			}
		}
		return responseObject.toJSONString();
	}

	/**
	 * Lists the objects in the database named by dbname: regular tables, views and stored
	 * procedures, each sorted by name. The connection URL uses schemaname as its default database,
	 * but every catalog lookup filters on dbname. The result looks like
	 * {"tables":["db.T1"],"views":["V1"],"procedures":["db.P1"]}.
	 */
	@SuppressWarnings("unchecked")
	public String getTables(JSONObject jsonObject, DataHandlerSettings diSettings) throws DataHandlerException, Exception {
		logger.info("Enter Control to getTables() of " + this.getClass().getName());
		Connection con = null;
		JSONObject responseObject = new JSONObject();
		JSONArray tablesArray = new JSONArray();
		try {
			Class.forName("com.teradata.jdbc.TeraDriver");
			String url = DataConnectionObject.validateData((String) jsonObject.get("url"));
			String port = DataConnectionObject.validateData((String) jsonObject.get("port"));
			String dbname = DataConnectionObject.validateData((String) jsonObject.get("dbname"));
			String dbuser = DataConnectionObject.validateData((String) jsonObject.get("dbuser"));
			String dbPassword = DataConnectionObject.validateData((String) jsonObject.get("dbPassword"));
			String schemaName = DataConnectionObject.validateData((String) jsonObject.get("schemaname"));
			String connectionURL = "jdbc:teradata://" + url + "/database=" + schemaName + ",DBS_PORT=" + port;
			con = DriverManager.getConnection(connectionURL, dbuser, dbPassword);
			// TableKind 'T' selects regular tables; the two later queries use 'V' for views and
			// 'P' for procedures against the same DBC.Tables view.
			String sqlQuery = "SELECT  DatabaseName,  TableName, CreateTimeStamp, LastAlterTimeStamp\tFROM    DBC.Tables " +
					"WHERE   TableKind = 'T' and     DatabaseName = ? ORDER BY   TableName ";
			PreparedStatement st = con.prepareStatement(sqlQuery);
			st.setString(1, dbname);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				DataConnectionObject.validateData(rs.getString("TableName"));
				// Table names are qualified with dbname and trimmed, because the catalog may pad
				// names with trailing blanks.
				tablesArray.add(dbname + "." + rs.getString("TableName").trim());
			}
			responseObject.put("tables", tablesArray);

			String viewQuery = "SELECT  DatabaseName,  TableName, CreateTimeStamp, LastAlterTimeStamp\tFROM    DBC.Tables " +
					"WHERE   TableKind = 'V' and     DatabaseName = ? ORDER BY   TableName ";
			if (viewQuery != null && viewQuery.length() > 0) {
				PreparedStatement viewStatement = con.prepareStatement(viewQuery);
				viewStatement.setString(1, dbname);
				ResultSet rs1 = viewStatement.executeQuery();
				JSONArray viewsArray = new JSONArray();
				while (rs1.next()) {
					String tableName = DHDbUtil.validateData(rs1.getString("TableName"));
					// View names are added without the dbname prefix, unlike tables and
					// procedures.
					viewsArray.add(tableName.trim());
				}
				responseObject.put("views", viewsArray);
			}
			String proceduresQuery = "SELECT  DatabaseName,  TableName, CreateTimeStamp, LastAlterTimeStamp\tFROM    DBC.Tables " +
					"WHERE   TableKind = 'P' and     DatabaseName = ? ORDER BY   TableName ";
			if (proceduresQuery != null && proceduresQuery.length() > 0) {
				PreparedStatement proceduresStatement = con.prepareStatement(proceduresQuery);
				proceduresStatement.setString(1, dbname);
				ResultSet rs1 = proceduresStatement.executeQuery();
				JSONArray proceduresArray = new JSONArray();
				while (rs1.next()) {
					String tableName = DHDbUtil.validateData(rs1.getString("TableName"));
					proceduresArray.add(dbname + "." + tableName.trim());
				}
				responseObject.put("procedures", proceduresArray);
			}
		} catch (SQLException e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		} catch (Exception e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
					logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
					e.printStackTrace();
				}
			}
		}
		return responseObject.toJSONString();
	}

	/**
	 * Relationships are not looked up for this source: the method returns null without opening a
	 * connection.
	 */
	@Override
	public String getRelationShip(JSONObject jsonObject, DataHandlerSettings diSettings) throws DataHandlerException {
		return null;
	}

	/**
	 * Runs the import for the request and then describes the columns of the result as a list of
	 * entities. The import happens before the try block, so a failed import propagates as the
	 * DataHandlerException thrown by generateQueryAndGetCreatedIndex. The response holds the SQL
	 * that was used ("sqlquery") and one entry per column ("entities").
	 */
	@SuppressWarnings("unchecked")
	public String getEntities(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException, IOException, Exception {
		logger.info("Enter Control to getEntities() of " + this.getClass().getName());
		Connection con = null;
		// Kept as a string and parsed to 0 only when a reserved-word exception has to carry a
		// connection id.
		String connectionId = "0";
		JSONObject responseObject = new JSONObject();
		JSONArray responseArray = new JSONArray();
		String sqlQuery = null;
		// Builds the SQL and runs the importer before any column is read; its indexname and
		// sqlquery results drive the code below.
		JSONObject createdIndex = generateQueryAndGetCreatedIndex(jsonObject, diSettings);
		// Absent flags default to false, and an absent datahubName falls back to the data hub
		// database from the settings.
		boolean isCustomQuery = jsonObject.get("isCustomQuery") == null ? false
				: (boolean) jsonObject.get("isCustomQuery");
		boolean isFromDataHub = jsonObject.get("isFromDataHub") == null ? false
				: (boolean) jsonObject.get("isFromDataHub");
		String datahubDbName = jsonObject.get("datahubName") != null ? (String) jsonObject.get("datahubName")
				: diSettings.getClickHouseDataHubDB();
		try {
			String indexName = DataConnectionObject.validateData(createdIndex.get("indexname").toString());
			sqlQuery = DataConnectionObject.validateData(createdIndex.get("sqlquery").toString());
			String url = DataConnectionObject.validateData((String) jsonObject.get("url"));
			String port = DataConnectionObject.validateData((String) jsonObject.get("port"));
			String dbuser = DataConnectionObject.validateData((String) jsonObject.get("dbuser"));
			String dbPassword = DataConnectionObject.validateData((String) jsonObject.get("dbPassword"));
			String schemaName = DataConnectionObject.validateData((String) jsonObject.get("schemaname"));
			DataConnectionObject.validateData(jsonObject.get("tables").toString());
			JSONArray tables = (JSONArray) jsonObject.get("tables");
			int count = 1;
			// For a custom query the columns come from the mapping already stored for the index by
			// getMapping, not from the database, and tableName is left empty because a query may
			// join several tables.
			if (isCustomQuery) {
				JSONObject mappingsObj = getMapping(diSettings, null, indexName, isFromDataHub, datahubDbName);
				JSONArray mappingsArray = (JSONArray) mappingsObj.get("mapping");
				for (int i = 0; i < mappingsArray.size(); i++) {
					JSONObject propertyObj = new JSONObject();
					JSONObject mappingsObject = (JSONObject) mappingsArray.get(i);
					propertyObj.put("tableName", "");
					propertyObj.put("columnName", mappingsObject.get("columnName"));
					propertyObj.put("orginalColumnName", mappingsObject.get("orginalColumnName"));
					propertyObj.put("dataType", mappingsObject.get("dataType"));
					propertyObj.put("columnDisplayName", mappingsObject.get("columnDisplayName"));
					propertyObj.put("Id", mappingsObject.get("Id"));
					responseArray.add(propertyObj);
				}
			} else {
				// Each table gets its own connection; it is closed at the end of each pass, and
				// the finally block closes whichever connection was opened last.
				Iterator<String> iterator = tables.iterator();
				while (iterator.hasNext()) {
					String query = "";
					String tableName = DataConnectionObject.validateData(iterator.next());
					String connectionURL = "jdbc:teradata://" + url + "/database=" + schemaName + ",DBS_PORT="
							+ port;
					con = DriverManager.getConnection(connectionURL, dbuser, dbPassword);
					Statement st = con.createStatement();
					// TOP 1 keeps the read small, since only the column metadata of the result set
					// is needed.
					query = "select TOP 1  * from  " + tableName;
					ResultSet rs = st.executeQuery(query);
					ResultSetMetaData rsMetaData = rs.getMetaData();
					// The reserved word list is fetched again for every table.
					List<String> reserveKeywordList = DHDbUtil.getReserveWordsList(diSettings);
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						JSONObject tablesObject = new JSONObject();
						String columnName = rsMetaData.getColumnName(i);
						// Column names are lowercased and trimmed before the check, so "Date " and
						// "DATE" both match an entry "date".
						String reservedWordCheck = columnName.toLowerCase().trim();
						if (reserveKeywordList.contains(reservedWordCheck)) {
							int connId = Integer.parseInt(connectionId);
							// This exception is caught by the generic catch below and rethrown
							// wrapped in a DataHandlerException with code CI-DI-013.
							throw new ReservedWordsUsageException("Columns Names with Resevred Words are not allowed", "",
									connId, columnName);
						}
						// Removes a "table." prefix in case the driver reports qualified column
						// names, leaving the bare column name for display, mapping and original
						// name.
						tablesObject.put("columnDisplayName",
								rsMetaData.getColumnName(i).replace(tableName + ".", ""));
						tablesObject.put("columnName",
								rsMetaData.getColumnName(i).replace(tableName + ".", ""));
						tablesObject.put("orginalColumnName",
								rsMetaData.getColumnName(i).replace(tableName + ".", ""));
						// The Teradata type name is converted by DataTypeImageMap into the
						// connector's own data type.
						tablesObject.put("dataType",
								DataTypeImageMap.getInstance().getDataType(rsMetaData.getColumnTypeName(i)));
						tablesObject.put("tableDisplayName", tableName);
						tablesObject.put("tableName", tableName);
						tablesObject.put("tableAliasName", tableName);
						// The Id counter runs across all tables: two tables with 3 and 2 columns
						// get Ids 1 to 5.
						tablesObject.put("Id", count++);
						responseArray.add(tablesObject);
					}
					// Closing here as well as in finally does no harm, since JDBC treats a close
					// on a closed connection as a no-op.
					con.close();
				}
			}
		} catch (SQLException e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, "SQL Exception getting columns", "CI-DI-013");
		} catch (Exception e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
				logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
				logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
				e.printStackTrace();
			}
		}
		// Both fields are set only when no exception was thrown; sqlQuery is the capped query
		// built during the import step.
		responseObject.put("sqlquery", sqlQuery);
		responseObject.put("entities", responseArray);
		return responseObject.toJSONString();
	}

	/**
	 * Builds the SELECT to import and runs the importer in the calling thread, returning
	 * {"indexname", "sqlquery"}. A custom query is taken from "query" and, unless this is a
	 * template import, capped with a TOP clause by getQueryForSaving. Otherwise the columns of the
	 * first table are read and quoted into a TOP query. Any failure, including a false result from
	 * the importer, is rethrown as a DataHandlerException with code OTHER.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject generateQueryAndGetCreatedIndex(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException {
		logger.info(
				"Enter Control to generateQueryAndGetCreatedIndex() of " + this.getClass().getName());
		String sqlQuery = "";
		JSONObject result = new JSONObject();
		try {
			boolean isSp = jsonObject.get("storedprocedure") != null ? (boolean) jsonObject.get("storedprocedure")
					: false;
			String dbType = (String) jsonObject.get("dbType");
			String url = (String) jsonObject.get("url");
			String port = (String) jsonObject.get("port");
			String dbname = (String) jsonObject.get("dbname");
			String schemaName = (String) jsonObject.get("schemaname");
			String dbuser = (String) jsonObject.get("dbuser");
			String dbPassword = (String) jsonObject.get("dbPassword");
			String reIndexName = (String) jsonObject.get("reIndexName");
			String indexName = (String) jsonObject.get("indexName");
			String reportType = (String) jsonObject.get("type");
			JSONArray tables = (JSONArray) jsonObject.get("tables");
			String datahubDbName = jsonObject.get("datahubName") != null ? (String) jsonObject.get("datahubName")
					: diSettings.getClickHouseDataHubDB();
			// A missing datalimit becomes 0, which turns into TOP 0 in the generated SQL.
			long datalimit = jsonObject.get("datalimit") == null ? 0
					: Long.parseLong(jsonObject.get("datalimit").toString());
			String connectionURL = "jdbc:teradata://" + url + "/database=" + schemaName + ",DBS_PORT=" + port;
			boolean isCustomQuery = jsonObject.get("isCustomQuery") == null ? false
					: (boolean) jsonObject.get("isCustomQuery");
			// This flag is unboxed without a null check, so the request must carry it; otherwise
			// the NullPointerException is wrapped by the generic catch below.
			boolean importtemplateflag = (boolean) jsonObject.get("import_template_flag");
			JSONArray reportcolumns = null;
			try {
				// The report columns are parsed from their string form; a parse error is only
				// logged and leaves them null, so the import still runs.
				reportcolumns = jsonObject.get("reportcolumns") != null
						? (JSONArray) new JSONParser().parse(jsonObject.get("reportcolumns").toString())
						: null;
			} catch (ParseException e) {
				logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
				logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
				e.printStackTrace();
			}
			if (isCustomQuery) {
				sqlQuery = jsonObject.get("query").toString();
				// A template import keeps the custom query exactly as given, with no TOP clause
				// added.
				if (!importtemplateflag) {
					sqlQuery = getQueryForSaving(dbType, sqlQuery, datalimit);
				}
			} else {
				// Only the first entry of "tables" is used, so the list must have at least one
				// element.
				String tableName = tables.get(0).toString();
				String columns = "";
				// The try-with-resources closes this connection as soon as the column list has
				// been built, before the importer starts.
				try (Connection con = DriverManager.getConnection(connectionURL, dbuser, dbPassword)) {
					Statement st = con.createStatement();
					String query = "select TOP 1 * from " + tableName;
					ResultSet rs = st.executeQuery(query);
					ResultSetMetaData rsMetaData = rs.getMetaData();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						String columnName = rsMetaData.getColumnName(i).replace(tableName + ".", "");
						// Each name is put in double quotes, so columns A and B give "A","B", with
						// a trailing comma that is removed below.
						columns += "\"" + columnName + "\",";
					}
				} catch (SQLException e) {
					throw e;
				}
				// Drops the last comma. A table with no columns leaves an empty string, and
				// substring then throws, which the generic catch wraps.
				columns = columns.substring(0, columns.length() - 1);
				// For example, datalimit 500 and table db.t give: select TOP 500 "A","B" from
				// db.t.
				sqlQuery = "select TOP " + datalimit + " " + columns + " from  " + tableName;
			}
			TeraDataImporterThread procedureThread = new TeraDataImporterThread(diSettings, sqlQuery,
					connectionURL, dbPassword, dbuser, dbname, indexName, reportType, dbType, true, true, "",
					isSp, false, null, null, reportcolumns, isCustomQuery, reIndexName, datahubDbName);
			// run is called directly, so the import finishes before this method returns; a false
			// result turns into an exception carrying the SQL.
			if (!procedureThread.run(null))
				throw new DataHandlerException(null, "Import failed: " + sqlQuery, DataHandlerErrorCodes.OTHER);
			result.put("indexname", indexName);
			result.put("sqlquery", sqlQuery);
			return result;
		} catch (NumberFormatException e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			e.printStackTrace();
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, e.getMessage(), DataHandlerErrorCodes.OTHER);
		} catch (Exception e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			e.printStackTrace();
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, e.getMessage(), DataHandlerErrorCodes.OTHER);
		}
	}

	// Inserts a TOP clause right after the leading SELECT (or an early DISTINCT)
	private String getQueryForSaving(String dbType, String query, long datalimit) {
		// Trims leading and trailing spaces and shrinks each inner run of spaces to one; "$1" is
		// empty for the trim cases because the group does not take part there.
		query = query.replaceAll("^ +| +$|( )+", "$1");
		int topIndex = 0;
		// This match is case-sensitive and anchored, so it finds only a query that starts with
		// lowercase "select"; topIndex is then 6.
		Pattern pattern = Pattern.compile("^(select)\\b");
		Matcher matcher = pattern.matcher(query);
		// When this succeeds, DISTINCT is not checked at all: "select distinct a from t" becomes
		// "select top 100  distinct a from t".
		if (matcher.find()) {
			topIndex = matcher.end();
		}
		if (topIndex == 0) {
			// Fallback for any other query: the first whole word "select" in any case, or a
			// "distinct" whose match ends before position 20, marks where TOP goes.
			String lowercasequery = query.toLowerCase();
			Matcher m = Pattern.compile("\\bselect\\b").matcher(lowercasequery);
			if (m.find()) {
				Matcher m1 = Pattern.compile("\\bdistinct\\b").matcher(lowercasequery);
				// For "SELECT DISTINCT a FROM t", distinct ends at 15, which is below 20, so the
				// result is "SELECT DISTINCT top 100  a FROM t".
				if (m1.find()) {
					if (m1.end() < 20)
						topIndex = m1.end();
					else
						topIndex = m.end();
				} else {
					topIndex = m.end();
				}
			}
		}
		// If no select was found, topIndex stays 0 and the TOP clause is added at the very front
		// of the query.
		StringBuffer stringBuffer = new StringBuffer(query);
		stringBuffer = stringBuffer.insert(topIndex, " top " + datalimit + " ");
		return stringBuffer.toString();
	}

	/**
	 * Runs a sync import for an existing index and returns {"tableName", "success"}. Connection
	 * details are read from the nested "connectionObject", while the query, index and sync
	 * settings come from the top level and from the "sync" object. Unlike
	 * generateQueryAndGetCreatedIndex, a false result from the importer is reported as
	 * success:false rather than thrown.
	 */
	public String saveData(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException {
		logger.info("Enter Control to saveData() of " + this.getClass().getName());
		String dataEntityId = null;
		String dbType = null;
		String url = null;
		String port = null;
		String dbname = null;
		String dbuser = null;
		String dbPassword = null;
		String indexName = null;
		String reportType = null;
		String syncType = null;
		String userInfo = null;
		String schemaName = null;
		String query = null;
		JSONArray reportcolumns = null;
		boolean deleteIndex = false;
		boolean isstoredprocedure = false;
		boolean isCustomQuery = false;
		String lastExecutedDate = "1970-05-10T10:58:00.038Z";
		JSONObject jsonObj = null;
		String syncQuery = null;
		boolean fromDataScheduler = false;
		JSONObject responseObject = new JSONObject();
		// An absent datahubName falls back to the data hub database from the settings.
		String datahubDbName = jsonObject.get("datahubName") != null ? (String) jsonObject.get("datahubName")
				: diSettings.getClickHouseDataHubDB();
		try {
			JSONObject connectionObject = ((JSONObject) jsonObject.get("connectionObject"));
			dataEntityId = connectionObject.get("dataEntityId") != null
					? connectionObject.get("dataEntityId").toString()
					: null;
			dbType = connectionObject.get("dbType") != null
					? DataConnectionObject.validateData(connectionObject.get("dbType").toString())
					: null;
			url = connectionObject.get("url") != null
					? DataConnectionObject.validateData(connectionObject.get("url").toString())
					: null;
			// String.valueOf accepts the port whether the JSON holds it as a number or as a
			// string.
			port = connectionObject.get("port") != null ? DataConnectionObject
					.validateData(String.valueOf(connectionObject.get("port"))) : null;
			dbname = connectionObject.get("dbname") != null
					? DataConnectionObject.validateData(connectionObject.get("dbname").toString())
					: null;
			schemaName = connectionObject.get("schemaname") != null
					? DataConnectionObject.validateData(connectionObject.get("schemaname").toString())
					: null;
			dbuser = connectionObject.get("dbuser") != null
					? DataConnectionObject.validateData(connectionObject.get("dbuser").toString())
					: null;
			dbPassword = connectionObject.get("dbPassword") != null
					? DataConnectionObject.validateData(connectionObject.get("dbPassword").toString())
					: null;
			indexName = jsonObject.get("indexName") != null
					? DataConnectionObject.validateData(jsonObject.get("indexName").toString())
					: null;
			reportType = jsonObject.get("type") != null
					? DataConnectionObject.validateData(jsonObject.get("type").toString())
					: null;
			syncType = jsonObject.get("syncType") != null ? jsonObject.get("syncType").toString() : null;
			userInfo = jsonObject.get("user_info") != null ? jsonObject.get("user_info").toString()
					: null;
			query = jsonObject.get("query") != null ? jsonObject.get("query").toString() : null;
			deleteIndex = jsonObject.get("deleteIndex") != null
					? (boolean) jsonObject.get("deleteIndex")
					: false;
			// The stored-procedure flag is parsed from its text, so both true and "true" are
			// accepted.
			isstoredprocedure = connectionObject.get("storedprocedure") != null
					? Boolean.parseBoolean(connectionObject.get("storedprocedure").toString())
					: false;
			isCustomQuery = jsonObject.get("isCustomQuery") == null ? false
					: (boolean) jsonObject.get("isCustomQuery");
			fromDataScheduler = jsonObject.get("datascheduler") != null
					? (boolean) jsonObject.get("datascheduler")
					: false;
			lastExecutedDate = jsonObject.get("lastExecutedDateTime") != null
					? jsonObject.get("lastExecutedDateTime").toString()
					: "1970-05-10T10:58:00.038Z";
			// The "sync" object must be present: if it is missing, the lookup on the next line
			// throws and is wrapped with code CI-DI-013.
			jsonObj = (JSONObject) jsonObject.get("sync");
			syncQuery = jsonObj.get("statement") != null ? jsonObj.get("statement").toString() : null;
			try {
				// A malformed report_columns value is only printed and leaves reportcolumns null.
				reportcolumns = jsonObject.get("report_columns") != null
						? (JSONArray) new JSONParser().parse(jsonObject.get("report_columns").toString())
						: null;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error(e + " " + StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		}
		// With typed sync columns, the sync statement is rebuilt from the maximum values already
		// stored for the index. Without them, every ? in the query is replaced by a TIMESTAMP
		// literal of the last execution time.
		if (jsonObj.get("synccolumnDataTypesFields") != null) {
			query = replaceQueryWithmaxValues(indexName, reportType, syncQuery,
					(JSONArray) jsonObj.get("synccolumnDataTypesFields"),
					(JSONArray) jsonObj.get("syncColumnFields"), lastExecutedDate, diSettings, false,
					"teradata", datahubDbName);
		} else {
			// Single quotes in the time are doubled so the literal stays closed, and
			// quoteReplacement stops $ or \ in the text from being read as group references.
			query = query.replaceAll("\\?",
					Matcher.quoteReplacement("TIMESTAMP '" + lastExecutedDate.replace("'", "''") + "'"));
		}
		String connectionURL = "jdbc:teradata://" + url + "/database=" + schemaName + ",DBS_PORT=" + port;
		TeraDataImporterThread procedureThread = new TeraDataImporterThread(diSettings, query, connectionURL,
				dbPassword, dbuser, dbname, indexName, reportType, dbType, deleteIndex, true, "",
				isstoredprocedure, fromDataScheduler, jsonObject.get("uniqueColumns"),
				jsonObject.get("refreshType"), reportcolumns, isCustomQuery, null, datahubDbName);
		// Labels for the sync record: "Force" gives "Force sync" with the requesting user from
		// user_info, and any other value, including none, leaves both as "System".
		String syncTyp = "System";
		String userInf = "System";
		if ("Force".equalsIgnoreCase(syncType)) {
			syncTyp = "Force sync";
			userInf = userInfo;
		} else if ("System".equalsIgnoreCase(syncType)) {
			userInf = "System";
		}
		// The handler records this run with the current time, the sync statement and its column
		// fields; it is passed to the importer below.
		DataSyncCompletionHandler syncCompletionHandler = new DataSyncCompletionHandler(dataEntityId,
				indexName, reportType, new Date(), 0L, userInf, syncTyp, syncQuery,
				(JSONArray) jsonObj.get("synccolumnDataTypesFields"),
				(JSONArray) jsonObj.get("syncColumnFields"), lastExecutedDate, diSettings);

		// The importer runs in the calling thread, and its boolean result becomes the success flag
		// of the response.
		boolean imported = procedureThread.run(syncCompletionHandler);
		responseObject.put("tableName", indexName);
		responseObject.put("success", imported);
		return responseObject.toJSONString();

	}

	/**
	 * Checks a query by running it once on a fresh connection; any SQL error is rethrown with code
	 * CI-DI-013, and {"success":true} means it ran. The rows are not read.
	 */
	public String validateQuery(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException {
		JSONObject responseObject = new JSONObject();
		Connection con = null;
		String url = null;
		String port = null;
		String dbuser = null;
		String dbPassword = null;
		try {
			Class.forName("com.teradata.jdbc.TeraDriver");
			url = DataConnectionObject.validateData((String) jsonObject.get("url"));
			port = DataConnectionObject.validateData((String) jsonObject.get("port"));
			dbuser = DataConnectionObject.validateData((String) jsonObject.get("dbuser"));
			dbPassword = DataConnectionObject.validateData((String) jsonObject.get("dbPassword"));
			String schemaName = DataConnectionObject.validateData((String) jsonObject.get("schemaname"));
			String sqlQuery = DataConnectionObject.validateData(jsonObject.get("query").toString());
			String connectionURL = "jdbc:teradata://" + url + "/database=" + schemaName + ",DBS_PORT=" + port;
			con = DriverManager.getConnection(connectionURL, dbuser, dbPassword);
			con.createStatement().executeQuery(sqlQuery);
			responseObject.put("success", true);
		} catch (SQLException e) {
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			throw new DataHandlerException(e, e.getMessage(), "CI-DI-013");
		} finally {
			try {
				// The connection is closed in every case; a failure while closing is only printed.
				if (con != null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return responseObject.toJSONString();
	}

}
