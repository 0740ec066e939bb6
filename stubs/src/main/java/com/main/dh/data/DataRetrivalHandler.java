package com.main.dh.data;

import com.main.dh.db.DHDbUtil;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataHandlerException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.simple.JSONObject;

/**
 * Stand-in for the platform's reads from storage: the row count of a stored table.
 */
public class DataRetrivalHandler {

	@SuppressWarnings("unchecked")
	public JSONObject getDataCount(DataHandlerSettings settings, String indexName, boolean isWorkspace, String db)
			throws DataHandlerException {
		JSONObject count = new JSONObject();
		try (Connection connection = new DHDbUtil().getDbConnection(settings);
				ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM "
						+ DataStorageHandler.table(db, indexName))) {
			rs.next();
			count.put("success", true);
			count.put("size", rs.getInt(1));
		} catch (SQLException e) {
			throw new DataHandlerException(e, e.getMessage(), DataHandlerErrorCodes.JDBC_ERROR_CODE);
		}
		return count;
	}
}
