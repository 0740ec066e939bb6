/*
 * Runs the Teradata connector against an H2 TCP server reached through a jdbc:teradata URL as user
 * dbc. start creates the schema sales with the table orders, the view big_orders and the procedure
 * alias recent_orders. Storage is a separate in-memory H2 database, read back with rows. Requests
 * name the server through the LOGIN and PORT placeholders. Stored tables and sync history
 * accumulate across tests, so each test uses its own index names.
 */
package com.welnonia.connector.teradata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.main.dh.db.DHDbUtil;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerException;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.h2.tools.Server;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each Teradata job through the connector, against the Teradata stand-in over an H2 TCP server. */
class TeraDataConnectionFactoryTest {

	/**
	 * PORT is replaced with the server's actual port inside request.
	 */
	static final String LOGIN = "'url':'localhost','port':'PORT','dbuser':'dbc','dbPassword':'dbc','schemaname':'sales','dbname':'sales'";

	static Server server;
	static DataHandlerSettings settings;
	final TeraDataConnectionFactory connector = new TeraDataConnectionFactory();

	@BeforeAll
	static void start() throws Exception {
		// tcpPort 0 takes a free port, read back through getPort. -ifNotExists lets a client
		// create the database on first connect, and the temporary base directory makes every run
		// start empty.
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir",
				Files.createTempDirectory("teradata").toString()).start();
		// Both orders are given fixed timestamps, 1 January and 1 February 2024, which the sync
		// tests compare against. The alias defines an H2 Java function that returns id and item of
		// all orders.
		teradata("CREATE SCHEMA sales; CREATE TABLE sales.orders(id INT, item VARCHAR(20), amount DECIMAL(10,2), updated TIMESTAMP);"
				+ "INSERT INTO sales.orders VALUES (1, 'pen', 2.50, TIMESTAMP '2024-01-01 10:00:00'), (2, 'ink', 4.00, TIMESTAMP '2024-02-01 10:00:00');"
				+ "CREATE VIEW sales.big_orders AS SELECT * FROM sales.orders WHERE amount > 3;"
				+ "CREATE ALIAS sales.recent_orders AS 'ResultSet recent(Connection c) throws SQLException {"
				+ " return c.createStatement().executeQuery(\"SELECT id, item FROM sales.orders\"); }'");
		Properties properties = new Properties();
		properties.put("db.url", "jdbc:h2:mem:teradata;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;INIT=RUNSCRIPT FROM 'classpath:dh-metadata.sql'");
		settings = new DataHandlerSettings(properties);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static void teradata(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(
				"jdbc:teradata://localhost/database=DBC,DBS_PORT=" + server.getPort(), "dbc", "dbc")) {
			connection.createStatement().execute(sql);
		}
	}

	static JSONObject request(String json) throws Exception {
		// LOGIN must be expanded before PORT is replaced, because LOGIN itself contains PORT.
		return (JSONObject) new JSONParser().parse(json.replace("LOGIN", LOGIN).replace("PORT", "" + server.getPort()).replace('\'', '"'));
	}

	static String save(String json) throws Exception {
		// Wraps the login in connectionObject with dataEntityId 7, which appears later as
		// data_entity_id in the sync history.
		return new TeraDataConnectionFactory().saveData(request("{'connectionObject':{LOGIN,'dataEntityId':'7'}," + json + "}"), settings);
	}

	/**
	 * Unlike the Kafka test's rows, this returns only the values, joined by commas.
	 */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = new DHDbUtil().getDbConnection(settings); Statement statement = connection.createStatement()) {
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				rows.add(String.join(",", row));
			}
		}
		return rows;
	}

	@Test
	void testConnectionLogsInOrFailsWithCode013() throws Exception {
		assertEquals("{\"success\":true}", connector.testConnection(request("{LOGIN}"), settings));
		DataHandlerException e = assertThrows(DataHandlerException.class,
				() -> connector.testConnection(request("{LOGIN,'dbPassword':'wrong'}"), settings));
		// A wrong password is expected to fail with CI-DI-013.
		assertEquals("CI-DI-013", e.getErrorCode());
	}

	@Test
	void getTablesListsTablesViewsAndProcedures() throws Exception {
		// Compares parsed JSON, so key order does not matter. Tables and procedures are expected
		// with their schema, views without it.
		assertEquals(request("{'tables':['sales.orders'],'views':['big_orders'],'procedures':['sales.recent_orders']}"),
				new JSONParser().parse(connector.getTables(request("{LOGIN}"), settings)));
	}

	@Test
	void getRelationShipReturnsNull() throws Exception {
		assertNull(connector.getRelationShip(request("{LOGIN}"), settings));
	}

	@Test
	void getEntitiesImportsTheTableAndListsTheColumnsOfEachTable() throws Exception {
		JSONObject entities = (JSONObject) new JSONParser().parse(connector.getEntities(request("{LOGIN,'tables':['sales.orders',"
				+ "'sales.big_orders'],'indexName':'td_orders','type':'orders','dbType':'teradata','datalimit':1,'import_template_flag':false}"), settings));
		// datalimit 1 becomes TOP 1 with quoted column names. The exact text, including the double
		// space before sales.orders, is checked.
		assertEquals("select TOP 1 \"id\",\"item\",\"amount\",\"updated\" from  sales.orders", entities.get("sqlquery"));
		// Both tables are listed, so the four orders columns appear once for orders and once for
		// big_orders.
		assertEquals(List.of("id number", "item string", "amount number", "updated datetime", "id number", "item string",
				"amount number", "updated datetime"), columns(entities));
		// Only the first order is imported, with id read as 1.0 and amount 2.50 read as 2.5.
		assertEquals(List.of("1.0,pen,2.5,2024-01-01 10:00:00"), rows("select * from \"datahub\".\"td_orders\""));
		try (Connection connection = DriverManager.getConnection("jdbc:teradata://localhost/database=DBC,DBS_PORT=" + server.getPort(),
				"dbc", "dbc"); ResultSet sessions = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			sessions.next();
			// A count of 1 means getEntities has left no other session open on the server.
			assertEquals(1, sessions.getInt(1), "only this session is open on the server");
		}
	}

	static List<String> columns(JSONObject entities) {
		List<String> columns = new ArrayList<>();
		for (Object entity : (List<?>) entities.get("entities")) {
			columns.add(((JSONObject) entity).get("columnName") + " " + ((JSONObject) entity).get("dataType"));
		}
		return columns;
	}

	@Test
	void getEntitiesWithACustomQueryReplacesTheImportAndReturnsItsMapping() throws Exception {
		JSONObject request = request("{LOGIN,'tables':[],'indexName':'td_big','type':'orders','dbType':'teradata','datalimit':5,"
				+ "'import_template_flag':false,'isCustomQuery':true,'query':'select id, item from sales.orders where amount > 3'}");
		// Running the same import twice and still finding one row in td_big shows that a repeated
		// import replaces the stored rows.
		connector.getEntities(request, settings);
		JSONObject entities = (JSONObject) new JSONParser().parse(connector.getEntities(request, settings));
		// top 5 is placed after the leading select, leaving two spaces before id.
		assertEquals("select top 5  id, item from sales.orders where amount > 3", entities.get("sqlquery"));
		assertEquals(List.of("id number", "item string"), columns(entities));
		// Only order 2 has an amount above 3, since 4.00 > 3.
		assertEquals(List.of("2.0,ink"), rows("select * from \"datahub\".\"td_big\""));
		request.put("query", "select * from sales.nosuch");
		assertThrows(DataHandlerException.class, () -> connector.getEntities(request, settings));
	}

	@Test
	void getEntitiesPutsTopAfterTheLeadingCapitalisedSelect() throws Exception {
		JSONObject entities = (JSONObject) new JSONParser().parse(connector.getEntities(request("{LOGIN,'tables':[],"
				+ "'indexName':'td_items','type':'orders','dbType':'teradata','datalimit':5,'import_template_flag':false,"
				+ "'isCustomQuery':true,'query':'SELECT item, COUNT(DISTINCT id) AS n FROM sales.orders GROUP BY item'}"), settings));
		assertEquals(List.of("item string", "n number"), columns(entities));
		// Each item occurs once, so n is 1 for both and is stored as the number 1.0.
		assertEquals(List.of("ink,1.0", "pen,1.0"), rows("select * from \"datahub\".\"td_items\" order by item"));
		entities = (JSONObject) new JSONParser().parse(connector.getEntities(request("{LOGIN,'tables':[],'indexName':'td_items',"
				+ "'type':'orders','dbType':'teradata','datalimit':1,'import_template_flag':false,'isCustomQuery':true,"
				+ "'query':'SELECT id, item AS selection FROM sales.orders WHERE id IN (select id from sales.orders)'}"), settings));
		// The inner lowercase select and the alias selection do not receive TOP; only the leading
		// SELECT does.
		assertEquals("SELECT top 1  id, item AS selection FROM sales.orders WHERE id IN (select id from sales.orders)",
				entities.get("sqlquery"));
		// The earlier item and n columns of td_items are not listed for the new query.
		assertEquals(List.of("id number", "selection string"), columns(entities));
	}

	@Test
	void saveDataPutsTheLastRunInTheQueryAndRecordsTheSync() throws Exception {
		// With a last run on 2024-01-15, only order 2, updated on 2024-02-01, is newer; order 1,
		// from 2024-01-01, is left out.
		assertEquals("{\"success\":true,\"tableName\":\"td_recent\"}", save("'indexName':'td_recent','type':'orders',"
				+ "'syncType':'Force','user_info':'alice','lastExecutedDateTime':'2024-01-15 00:00:00',"
				+ "'query':'select id, item from sales.orders where updated > ?','sync':{}"));
		assertEquals(List.of("2.0,ink"), rows("select * from \"datahub\".\"td_recent\""));
		// Each field of the history row comes from the request: entity 7, type orders, 1 row, user
		// alice and "Force sync" for syncType Force.
		assertEquals(List.of("7,orders,1,alice,Force sync"), rows("select data_entity_id, report_type, row_count, user_info,"
				+ " sync_type from data_sync_history where index_name = 'td_recent'"));
		// A failing query is expected to give success false instead of an exception.
		assertEquals("{\"success\":false,\"tableName\":\"td_none\"}", save("'indexName':'td_none','query':'select * from sales.nosuch','sync':{}"));
	}

	@Test
	void saveDataWithSyncColumnsImportsOnlyNewerRows() throws Exception {
		teradata("CREATE TABLE sales.ticks(id INT, note VARCHAR(10)); INSERT INTO sales.ticks VALUES (1, 'a'), (2, 'b')");
		// The first save imports ids 1 and 2 with no sync columns.
		save("'indexName':'td_ticks','type':'ticks','query':'select * from sales.ticks','sync':{}");
		teradata("INSERT INTO sales.ticks VALUES (3, 'c')");
		save("'indexName':'td_ticks','type':'ticks','sync':{'statement':'select * from sales.ticks where id > ?',"
				+ "'synccolumnDataTypesFields':['number'],'syncColumnFields':['id']}");
		// No id is stored twice, so the second save added only id 3.
		assertEquals(List.of("1.0,a", "2.0,b", "3.0,c"), rows("select * from \"datahub\".\"td_ticks\" order by id"));
		// The history records 2 and then 3, the table's total after each run, and System where the
		// request gives no syncType.
		assertEquals(List.of("2,System", "3,System"), rows("select row_count, sync_type from data_sync_history"
				+ " where index_name = 'td_ticks' order by row_count"));
	}

	@Test
	void saveDataCallsTheStoredProcedureAndReplacesTheOldRowsOnDeleteIndex() throws Exception {
		JSONObject request = request("{'connectionObject':{LOGIN,'storedprocedure':true},'indexName':'td_procedure',"
				+ "'type':'orders','query':'CALL sales.recent_orders()','sync':{},'deleteIndex':true}");
		connector.saveData(request, settings);
		// Two calls leave only two rows, so deleteIndex replaces the earlier rows rather than
		// appending to them.
		connector.saveData(request, settings);
		assertEquals(List.of("1.0,pen", "2.0,ink"), rows("select * from \"datahub\".\"td_procedure\" order by id"));
	}

	@Test
	void validateQueryRunsTheQueryOrFailsWithCode013() throws Exception {
		assertEquals("{\"success\":true}", connector.validateQuery(request("{LOGIN,'query':'select item from orders'}"), settings));
		DataHandlerException e = assertThrows(DataHandlerException.class,
				() -> connector.validateQuery(request("{LOGIN,'query':'selec item from orders'}"), settings));
		assertEquals("CI-DI-013", e.getErrorCode());
	}

	@Test
	void validateEntitiesAndDeleteConsumerAreNotSupported() throws Exception {
		// Both match the base class defaults, which throw UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> connector.validateEntities(request("{LOGIN}"), settings));
		assertThrows(UnsupportedOperationException.class, () -> connector.deleteConsumer(request("{LOGIN}"), settings));
	}
}
