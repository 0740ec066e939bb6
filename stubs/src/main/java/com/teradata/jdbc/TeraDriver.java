package com.teradata.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Teradata server and its JDBC driver, which can't be had here: it maps
 * jdbc:teradata://HOST/database=DB,DBS_PORT=PORT to the database "teradata" of the H2 TCP server at
 * HOST:PORT, in MSSQLServer mode (for TOP), with DB as the schema and the dictionary views
 * DBC.Tables and DBC.TablesV over H2's INFORMATION_SCHEMA.
 */
public class TeraDriver implements Driver {

	private static final String PREFIX = "jdbc:teradata://";

	/**
	 * Parameters must come exactly as database then DBS_PORT; the real Teradata driver takes them
	 * in any order, or none, while here connect throws.
	 */
	private static final Pattern URL = Pattern.compile(Pattern.quote(PREFIX) + "([^/]+)/database=([^,]+),DBS_PORT=(\\d+)");

	/**
	 * Both timestamps are always null and TableKind is only V, T or P, unlike Teradata's
	 * DBC.Tables.
	 */
	private static final String TABLES_VIEW = "CREATE VIEW IF NOT EXISTS DBC.Tables AS"
			+ " SELECT TABLE_SCHEMA AS DatabaseName, TABLE_NAME AS TableName, CAST(NULL AS TIMESTAMP) AS CreateTimeStamp,"
			+ " CAST(NULL AS TIMESTAMP) AS LastAlterTimeStamp, CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'T' END AS TableKind"
			+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'DBC')"
			+ " UNION ALL SELECT ROUTINE_SCHEMA, ROUTINE_NAME, NULL, NULL, 'P' FROM INFORMATION_SCHEMA.ROUTINES";

	static {
		try {
			DriverManager.registerDriver(new TeraDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher matcher = URL.matcher(url);
		if (!matcher.matches()) {
			throw new SQLException("Not a Teradata URL of the form " + PREFIX + "HOST/database=DB,DBS_PORT=PORT: " + url);
		}
		Connection connection = DriverManager.getConnection("jdbc:h2:tcp://" + matcher.group(1) + ":" + matcher.group(3)
				+ "/./teradata;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", info);
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE SCHEMA IF NOT EXISTS DBC");
			statement.execute(TABLES_VIEW);
			statement.execute("CREATE VIEW IF NOT EXISTS DBC.TablesV AS SELECT * FROM DBC.Tables");
			connection.setSchema(matcher.group(2));
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
