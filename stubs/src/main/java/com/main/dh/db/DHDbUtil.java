package com.main.dh.db;

import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataHandlerException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the platform's metadata database helper. The metadata tables are created by
 * dh-metadata.sql, which the settings' database URL runs.
 */
public class DHDbUtil {

	private static final Pattern MARKUP = Pattern.compile("<[^>]*>");

	public Connection getDbConnection(DataHandlerSettings settings) throws SQLException {
		return DriverManager.getConnection(settings.getDbUrl(), settings.getDbUser(), settings.getDbPassword());
	}

	public static List<String> getReserveWordsList(DataHandlerSettings settings) throws DataHandlerException {
		List<String> words = new ArrayList<String>();
		try (Connection connection = new DHDbUtil().getDbConnection(settings);
				ResultSet rs = connection.createStatement().executeQuery("select word from reserved_words")) {
			while (rs.next()) {
				words.add(rs.getString(1).toLowerCase());
			}
		} catch (SQLException e) {
			throw new DataHandlerException(e, e.getMessage(), DataHandlerErrorCodes.JDBC_ERROR_CODE);
		}
		return words;
	}

	/**
	 * The workspace tables fed from the data hub table indexName, as [{"indexname":..}].
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getWorkspaceData(DataHandlerSettings settings, String indexName) throws DataHandlerException {
		JSONArray workspaces = new JSONArray();
		try (Connection connection = getDbConnection(settings);
				PreparedStatement statement = connection
						.prepareStatement("select indexname from workspace_entity where source_index = ?")) {
			statement.setString(1, indexName);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				JSONObject workspace = new JSONObject();
				workspace.put("indexname", rs.getString(1));
				workspaces.add(workspace);
			}
		} catch (SQLException e) {
			throw new DataHandlerException(e, e.getMessage(), DataHandlerErrorCodes.JDBC_ERROR_CODE);
		}
		return workspaces;
	}

	/**
	 * Returns the text as it is; text holding markup is refused. null passes.
	 */
	public static String validateData(String data) throws DataHandlerException {
		if (data != null && MARKUP.matcher(data).find()) {
			throw new DataHandlerException(null, "Markup is not allowed: " + data, DataHandlerErrorCodes.OTHER);
		}
		return data;
	}
}
