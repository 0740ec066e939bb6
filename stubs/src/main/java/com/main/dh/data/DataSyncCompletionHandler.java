package com.main.dh.data;

import com.main.dh.db.DHDbUtil;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataHandlerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.json.simple.JSONArray;

/**
 * Stand-in for the platform's record of finished syncs: each one becomes a row of
 * data_sync_history.
 */
public class DataSyncCompletionHandler {

	private final String dataEntityId;
	private final String indexName;
	private final String reportType;
	private final Date startTime;
	private final String userInfo;
	private final String syncType;
	private final String syncQuery;
	private final JSONArray syncDataTypes;
	private final JSONArray syncColumns;
	private final String lastExecutedDate;
	private final DataHandlerSettings settings;

	public DataSyncCompletionHandler(String dataEntityId, String indexName, String reportType, Date startTime,
			long rowsBefore, String userInfo, String syncType, String syncQuery, JSONArray syncDataTypes,
			JSONArray syncColumns, String lastExecutedDate, DataHandlerSettings settings) {
		this.dataEntityId = dataEntityId;
		this.indexName = indexName;
		this.reportType = reportType;
		this.startTime = startTime;
		this.userInfo = userInfo;
		this.syncType = syncType;
		this.syncQuery = syncQuery;
		this.syncDataTypes = syncDataTypes;
		this.syncColumns = syncColumns;
		this.lastExecutedDate = lastExecutedDate;
		this.settings = settings;
	}

	public void onSyncComplete(int rows, Date endTime) throws DataHandlerException {
		try (Connection connection = new DHDbUtil().getDbConnection(settings);
				PreparedStatement statement = connection.prepareStatement("insert into data_sync_history(data_entity_id,"
						+ " index_name, report_type, start_time, end_time, row_count, user_info, sync_type, sync_query,"
						+ " sync_data_types, sync_columns, last_executed) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			Object[] values = { dataEntityId, indexName, reportType, new Timestamp(startTime.getTime()),
					new Timestamp(endTime.getTime()), rows, userInfo, syncType, syncQuery,
					syncDataTypes == null ? null : syncDataTypes.toJSONString(),
					syncColumns == null ? null : syncColumns.toJSONString(), lastExecutedDate };
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.execute();
		} catch (SQLException e) {
			throw new DataHandlerException(e, e.getMessage(), DataHandlerErrorCodes.JDBC_ERROR_CODE);
		}
	}
}
