/*
 * Runs a JDBC query or stored procedure and hands its result sets to
 * DataStorageHandler.processData, then reports the stored row count to an optional completion
 * callback. The constructor only copies its arguments into fields. run picks executeCallable for
 * stored procedures or execute for plain queries, and turns any exception into a false return.
 * Both paths open a new connection through getConnection, may drop the target table first, and
 * close result sets, statement and connection in their finally blocks. The fields savedQuery,
 * uniqueColumns and newIndex can be overwritten during a run, so a second run on the same instance
 * sees the changed values.
 */
package com.welnonia.connector.teradata;

import com.main.dh.data.DataRetrivalHandler;
import com.main.dh.data.DataStorageHandler;
import com.main.dh.data.DataSyncCompletionHandler;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DHExceptionMessage;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataHandlerException;
import com.main.dh.exception.DataHandlerExceptionConstants;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Imports the result of a Teradata query or stored procedure into the data store.
 */
public class TeraDataImporterThread {

	private static final Logger logger = Logger.getLogger(TeraDataImporterThread.class);

	private DataHandlerSettings dISettings;
	private String savedQuery;
	private String dbUrl;
	private String dbPassword;
	private String dbUserName;
	private String reportType;
	/**
	 * Target table name for the stored data; it is replaced by the name processData returns
	 * whenever that name is non-empty.
	 */
	private String newIndex;
	/**
	 * Selects executeCallable instead of execute in run.
	 */
	private boolean isStoreProcedure;
	private String dbType;
	private boolean fromDataScheduler;
	private Object uniqueColumns;
	private Object refresh_type;
	private JSONArray reportcolumns;
	private boolean isCustomQuery;
	private String reIndexName;
	private String datahubDbName;
	/**
	 * When true, the target table is deleted after the source statement has executed and before
	 * any rows are stored.
	 */
	private boolean deleteOldIndex;

	/**
	 * Opens no connection; the connection is made only when run is called.
	 */
	public TeraDataImporterThread(DataHandlerSettings dISettings, String savedQuery, String dbUrl, String dbPassword, String dbuserName,
								String dbName, String indexName, String reportType, String dbType, boolean deleteOldIndex, boolean isFromTemp,
								String parameteres, boolean isStoreProcdure, boolean fromDataScheduler, Object uniqueColumns, Object refresh_type, JSONArray reportcolumns, boolean isCustomQuery, String reIndexName, String datahubDbName) {

		this.dISettings = dISettings;
		this.savedQuery = savedQuery;
		this.dbUrl = dbUrl;
		this.dbPassword = dbPassword;
		this.dbUserName = dbuserName;
		this.newIndex = indexName;
		this.reportType = reportType;
		this.isStoreProcedure = isStoreProcdure;
		this.dbType = dbType;
		this.fromDataScheduler = fromDataScheduler;
		this.uniqueColumns = uniqueColumns;
		this.refresh_type = refresh_type;
		this.reportcolumns = reportcolumns;
		this.isCustomQuery = isCustomQuery;
		this.reIndexName = reIndexName;
		this.datahubDbName = datahubDbName;
		this.deleteOldIndex = deleteOldIndex;
	}

	/**
	 * Returns true only when the chosen path finishes without throwing. Failures are logged and
	 * returned as false rather than rethrown, so callers must check the result.
	 */
	public boolean run(DataSyncCompletionHandler syncCompletionHandler) {

		logger.info("Enter Control to run() of "+this.getClass().getName());
		try {
			if(this.isStoreProcedure)
				this.executeCallable(syncCompletionHandler);
			else 
				this.execute(syncCompletionHandler);
			return true;
		}catch (Exception e) {
			logger.error(e+" "+StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : "+DHExceptionMessage.getExceptionMessage(e));
			e.printStackTrace();
			return false;
		}
	}


	/*
	 * Execute the normal Query
	 */
	private void execute(DataSyncCompletionHandler syncCompletionHandler) throws DataHandlerException {

		logger.info("Enter Control to execute() of "+this.getClass().getName());
		Connection connection = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		Statement statement = null;
		try {
			connection = getConnection();
			String newIndexName = null;
			
			if(connection != null) {
				statement = connection.createStatement();
				// Hints the driver to fetch 100 rows per round trip instead of loading the whole
				// result.
				statement.setFetchSize(100);
				// This first execution is used only to read column metadata, so the query runs
				// twice in total.
				rs =  statement.executeQuery(savedQuery);
				
	            ResultSetMetaData metadata = rs.getMetaData();
	            int columnCount = metadata.getColumnCount();
	            boolean isIDavailable = false;
	            // JDBC column indexes are 1-based, and the "_id" match ignores case.
	            for (int i = 1; i <= columnCount; i++) {
	                if(metadata.getColumnName(i).equalsIgnoreCase("_id")) { 
	                	isIDavailable = true;
	                	break;
	                }
	            }
	            
	            // If no column is named "_id", every "__id" in the query text becomes "_id", so
	            // "SELECT a AS __id" is rerun as "SELECT a AS _id". The field itself is rewritten,
	            // so later runs use the new text.
	            if(!isIDavailable) {
	            	savedQuery = savedQuery.replace("__id", "_id");	
	            }
	            
	            // Executing again on the same Statement closes its previous ResultSet under the
	            // JDBC contract, so rs is no longer readable after this point.
	            rs1 = statement.executeQuery(savedQuery); 
				DataStorageHandler storageHandler = new DataStorageHandler();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("isCustomQuery", isCustomQuery);
				jsonObject.put("reIndexName", reIndexName);
				// For custom queries "_id" becomes the unique key, and this overwrites the field
				// for any later run.
				if(isCustomQuery){
					uniqueColumns = "_id";
				}
				if(deleteOldIndex)
					storageHandler.deleteTableIfExisits(newIndex, datahubDbName, dISettings);
				newIndexName =  storageHandler.processData(dISettings, rs1, reportcolumns, jsonObject, dbType, false,
						newIndex, datahubDbName, false, fromDataScheduler, uniqueColumns, refresh_type, reportType, false, null, null);
				if(syncCompletionHandler != null){
					// A counting failure, including a missing "success" or "size" key, fails the
					// run, since the sync callback is skipped.
					try{
						DataRetrivalHandler retrivalHandler = new DataRetrivalHandler();
						// Points the row count at the table processData actually wrote to, when it
						// reports one.
						if(!newIndexName.isEmpty()){
							newIndex = newIndexName;
						}
						JSONObject dataCounObj = retrivalHandler.getDataCount(dISettings, newIndex, false, datahubDbName);
						// If "success" is false, the callback is skipped but the run still counts
						// as successful.
						if((Boolean) dataCounObj.get("success")){
							int rows=  (Integer) dataCounObj.get("size");
							syncCompletionHandler.onSyncComplete(rows, new Date());
						}
					}catch(Exception e){
						e.printStackTrace();
						throw e;
					}
				}				
			}


		}catch (Exception e) {
			logger.error(e+" "+StringUtils.join(e.getStackTrace(), ','));
			e.printStackTrace();
			logger.error("Error : "+DHExceptionMessage.getExceptionMessage(e));
			// Every failure, including a DataHandlerException raised above, is wrapped again with
			// the OTHER error code.
			throw new DataHandlerException(e,e.getMessage(),DataHandlerErrorCodes.OTHER);
		} finally {
			try {
				if(rs != null)
					rs.close();
				if(rs1 != null)
					rs1.close();
				if(statement != null)
					statement.close();
				if(connection != null && !connection.isClosed())
					connection.close();
			} catch (SQLException e) {
				logger.error(e+" "+StringUtils.join(e.getStackTrace(), ','));
				logger.error("Error : "+DHExceptionMessage.getExceptionMessage(e));
				e.printStackTrace();
			}
		}
	}

	/*
	 * Execute the StoreProcedures
	 */
	private void executeCallable(DataSyncCompletionHandler syncCompletionHandler) throws DataHandlerException {
		logger.info("Enter Control to executeCallable() of "+this.getClass().getName());
		CallableStatement statement = null;
		Connection connection = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			String newIndexName = null;
			if(connection != null) {
				// savedQuery is passed as the call text, and no parameters are bound before
				// execution.
				statement = connection.prepareCall(savedQuery);
				// Uses a larger fetch size than the plain-query path, 10000 rows per round trip.
				statement.setFetchSize(10000);
				// Returns true when the first result is a ResultSet, and false when it is an
				// update count or there are no results.
				boolean hasRows = statement.execute();
				DataStorageHandler storageHandler = new DataStorageHandler();
				if(deleteOldIndex)
					storageHandler.deleteTableIfExisits(newIndex, datahubDbName, dISettings);
				if (hasRows) {
					// Stores each consecutive ResultSet into the same newIndex with no column list
					// or options. The loop stops at the first update count, because getMoreResults
					// returns false there, and newIndexName keeps the name from the last set
					// processed.
					while (hasRows) {
						rs = statement.getResultSet();
						newIndexName = storageHandler.processData(dISettings, rs, null, null, dbType, 
								false, newIndex,datahubDbName, false, fromDataScheduler, uniqueColumns, refresh_type, reportType, false, null, null);
						hasRows = statement.getMoreResults();
					}
				}
				
				if(syncCompletionHandler != null){
					try{
						DataRetrivalHandler retrivalHandler = new DataRetrivalHandler();
						// Checks for null because newIndexName stays null when the procedure
						// returned no ResultSet and processData never ran.
						if(newIndexName != null && !newIndexName.isEmpty()){
							newIndex = newIndexName;
						}
						JSONObject dataCounObj = retrivalHandler.getDataCount(dISettings, newIndex, false, datahubDbName);
						if((Boolean) dataCounObj.get("success")){
							int rows=  (Integer) dataCounObj.get("size");
							syncCompletionHandler.onSyncComplete(rows, new Date());
						}
					}catch(Exception e){
						e.printStackTrace();
						throw e;
					}
				}		
	        }
			
		}catch (SQLException e) {
			// SQL failures are reported as connection errors with the JDBC error code,
			// IOExceptions as "Connection Error" with code CI-DI-013, and anything else with the
			// OTHER code.
			logger.error(e+" "+StringUtils.join(e.getStackTrace(), ','));
			e.printStackTrace();
			logger.error("Error : "+DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,DataHandlerExceptionConstants.DATABASE_CONNECTION_EXCEPTION,DataHandlerErrorCodes.JDBC_ERROR_CODE);
		} catch (IOException e) {
			logger.error(e+" "+StringUtils.join(e.getStackTrace(), ','));
			e.printStackTrace();
			logger.error("Error : "+DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,"Connection Error","CI-DI-013");
		}  catch (Exception e) {
			logger.error(e+" "+StringUtils.join(e.getStackTrace(), ','));
			e.printStackTrace();
			logger.error("Error : "+DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,e.getMessage(),DataHandlerErrorCodes.OTHER);
		} finally {
			try {
				if(rs != null)
					rs.close();
				if(statement != null)
					statement.close();
				if(connection != null && !connection.isClosed())
					connection.close();
			} catch (SQLException e) {
				logger.error(e+" "+StringUtils.join(e.getStackTrace(), ','));
				e.printStackTrace();
				logger.error("Error : "+DHExceptionMessage.getExceptionMessage(e));
			}
		}
	}


	/**
	 * Each call opens a new connection, and the calling method is responsible for closing it.
	 * Credentials go in as properties only when a user name is set, and the password is added only
	 * when it is non-null. Otherwise the URL alone must carry whatever the driver needs.
	 */
	private synchronized Connection getConnection() throws Exception {

		logger.info("Enter Control to getConnection() of "+this.getClass().getName());
		Connection readConnection;
		if (this.dbUserName != null) {
			Properties properties = new Properties();
			properties.put("user", this.dbUserName);

			if(this.dbPassword != null) {
				properties.put("password", this.dbPassword);
			}
			readConnection = DriverManager.getConnection(this.dbUrl , properties);

		} else {
			readConnection = DriverManager.getConnection(this.dbUrl);
		}
		return readConnection;
	}
}
