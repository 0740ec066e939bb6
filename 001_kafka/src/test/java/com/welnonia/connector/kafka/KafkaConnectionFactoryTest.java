/*
 * Runs the Kafka connector against one embedded KRaft broker with the topics orders, live and
 * stop, and uses an in-memory H2 database as the platform's storage and metadata store. One
 * broker, producer and settings object are shared by all tests, and start creates them before any
 * test runs. Each test sends JSON records, calls a connector job with a request built by request,
 * and reads the stored tables back through rows. Background loads are checked by polling storage
 * with await and by looking for live KafkaConnectionThread threads. The two orders records are
 * sent once in start and shared by the tests that sample or load orders, while live and stop are
 * each written by only one test.
 */
package com.welnonia.connector.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.main.dh.db.DHDbUtil;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/** Each Kafka job through the connector, against a real broker and storage in an in-memory H2. */
class KafkaConnectionFactoryTest {

	/**
	 * Report columns for id as a number and due as a date in dd/MM/yyyy. They are written with
	 * single quotes, which request turns into double quotes.
	 */
	static final String COLUMNS = "[{'columnName':'id','columnDisplayName':'id','orginalColumnName':'id','tableDisplayType':'number','visible':'yes'},"
			+ "{'columnName':'due','columnDisplayName':'due','orginalColumnName':'due','tableDisplayType':'date','dateFormat':'dd/MM/yyyy','visible':'yes'}]";

	static EmbeddedKafkaKraftBroker broker;
	static KafkaProducer<String, String> producer;
	static DataHandlerSettings settings;
	/**
	 * JUnit by default makes a new test instance, and so a new connector, for each test method.
	 */
	final KafkaConnectionFactory connector = new KafkaConnectionFactory();

	@BeforeAll
	static void start() throws Exception {
		// One broker with one partition per topic keeps each topic a single ordered log, so
		// offsets count records in send order.
		broker = new EmbeddedKafkaKraftBroker(1, 1, "orders", "live", "stop");
		// This starts the broker, and it must run before getBrokersAsString is read for the
		// producer and requests.
		broker.afterPropertiesSet();
		producer = new KafkaProducer<>(Map.of("bootstrap.servers", broker.getBrokersAsString()), new StringSerializer(),
				new StringSerializer());
		Properties properties = new Properties();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database between connections, because rows opens
		// and closes a connection on each call. DATABASE_TO_UPPER=FALSE keeps unquoted names such
		// as data_entity in lower case. INIT runs dh-metadata.sql whenever a connection is opened.
		properties.put("db.url", "jdbc:h2:mem:kafka;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;INIT=RUNSCRIPT FROM 'classpath:dh-metadata.sql'");
		settings = new DataHandlerSettings(properties);
		// The nested shop object is why the tests expect a flattened shop_city column.
		send("orders", "{'id':1,'name':'pen','shop':{'city':'Oslo'}}");
		send("orders", "{'id':2,'name':'ink','shop':{'city':'Rome'}}");
	}

	@AfterAll
	static void stop() {
		producer.close();
		broker.destroy();
	}

	static void send(String topic, String record) throws Exception {
		// Waiting on the send future makes the record reach the broker before the test calls the
		// connector.
		producer.send(new ProducerRecord<>(topic, record.replace('\'', '"'))).get();
	}

	JSONObject request(String json) throws Exception {
		// All single quotes become double quotes, so request values cannot contain an apostrophe.
		return (JSONObject) new JSONParser().parse(json.replace("SERVERS", broker.getBrokersAsString()).replace('\'', '"'));
	}

	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = new DHDbUtil().getDbConnection(settings); Statement statement = connection.createStatement()) {
			// execute returns false for an update, so for inserts the result set is null and an
			// empty list is returned, which lets the live test run its setup SQL through this
			// method.
			ResultSet rs = statement.execute(sql) ? statement.getResultSet() : null;
			while (rs != null && rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Each cell is written as LABEL=value, and the list's toString gives the "[a,
					// b]" form compared in the asserts.
					row.add(rs.getMetaData().getColumnLabel(i) + "=" + rs.getString(i));
				}
				rows.add(String.join(",", row));
			}
		}
		return rows;
	}

	/**
	 * Polls up to 60 times at 500 ms, about 30 s, and treats an SQLException as "not stored yet".
	 * The final assert reads once more, so a timeout fails and shows the actual listing, and an
	 * SQLException at that point propagates.
	 */
	static void await(String sql, String expected) throws Exception {
		for (int i = 0; i < 60; i++) {
			try {
				if (rows(sql).toString().equals(expected)) {
					break;
				}
			} catch (SQLException e) {
				// the table is not there yet
			}
			Thread.sleep(500);
		}
		assertEquals(expected, rows(sql).toString());
	}

	static boolean loading() {
		// Looks at every live thread in the JVM, so a load thread left running by another test
		// also counts.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof KafkaConnectionThread);
	}

	@Test
	void testConnectionReachesTheBrokersOrFailsWithCode017() throws Exception {
		assertEquals("{\"success\":true}", connector.testConnection(request("{'servers':'SERVERS','group':'t'}"), settings));
		// nohost cannot be resolved, and the test expects code CI-DI-017.
		DataHandlerException e = assertThrows(DataHandlerException.class,
				() -> connector.testConnection(request("{'servers':'nohost','group':'t'}"), settings));
		assertEquals("CI-DI-017", e.getErrorCode());
	}

	@Test
	void getTablesListsTheTopics() throws Exception {
		String tables = connector.getTables(request("{'servers':'SERVERS','group':'t'}"), settings);
		// Checks only that both topics are present, not the full list.
		assertTrue(tables.contains("\"orders\"") && tables.contains("\"live\""), tables);
	}

	@Test
	void getRelationShipIsNotSupported() {
		assertEquals("Command Not Supported", assertThrows(UnsupportedOperationException.class,
				() -> connector.getRelationShip(new JSONObject(), settings)).getMessage());
	}

	@Test
	void getEntitiesSamplesTheTopicAndDropsTheSample() throws Exception {
		String entities = connector.getEntities(request("{'servers':'SERVERS','group':'e','tables':['orders'],"
				+ "'indexName':'sample','type':'orders','dbType':'kafka'}"), settings);
		for (String column : new String[] { "id", "name", "shop_city" }) {
			assertTrue(entities.contains("\"columnName\":\"" + column + "\""), entities);
		}
		assertTrue(entities.contains("\"tableName\":\"orders\"") && entities.contains("\"dbType\":\"kafka\""), entities);
		// After sampling, no table named sample may remain in any schema.
		assertEquals("[]", rows("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME = 'sample'").toString());
	}

	@Test
	void validateEntitiesKeepsOnlyTheReportColumnsAndRefusesReservedWords() throws Exception {
		String entities = connector.validateEntities(request("{'servers':'SERVERS','group':'v','tables':['orders'],"
				+ "'indexName':'sample2','type':'orders','dbType':'kafka','report_columns':[{'columnName':'name',"
				+ "'columnDisplayName':'name','orginalColumnName':'name','tableDisplayType':'string','visible':'yes'}]}"), settings);
		assertTrue(entities.contains("\"columnName\":\"name\"") && !entities.contains("\"id\""), entities);
		DataHandlerException e = assertThrows(DataHandlerException.class, () -> connector.getEntities(request(
				"{'servers':'SERVERS','group':'v','tables':['orders'],'indexName':'sample3','type':'orders','dbType':'kafka',"
						+ "'report_columns':[{'columnName':'Select ','visible':'no'}]}"), settings));
		assertEquals("CI-DI-017", e.getErrorCode());
	}

	@Test
	void saveDataWithLimitedDataLoadsTheTopicAtOnce() throws Exception {
		// With limitedData, saveData returns only after the load, so rows is read at once without
		// await.
		assertEquals("{\"success\":true,\"tableName\":\"hub\"}", connector.saveData(request("{'connectionObject':"
				+ "{'servers':'SERVERS','group':'s'},'tables':['orders'],'indexName':'hub','type':'orders','dbType':'kafka',"
				+ "'limitedData':true,'report_columns':" + COLUMNS + "}"), settings));
		// id is declared a number and comes back as 1.0. name and shop_city are not report columns
		// and are still stored.
		assertEquals("[id=1.0,name=pen,shop_city=Oslo, id=2.0,name=ink,shop_city=Rome]",
				rows("select id, name, shop_city from \"datahub\".\"hub\" order by id").toString());
		// The same request without report_columns is expected to fail with CI-DI-017.
		DataHandlerException e = assertThrows(DataHandlerException.class, () -> connector.saveData(request("{'connectionObject':"
				+ "{'servers':'SERVERS','group':'s'},'tables':['orders'],'indexName':'hub','type':'orders','dbType':'kafka',"
				+ "'limitedData':true}"), settings), "no report_columns");
		assertEquals("CI-DI-017", e.getErrorCode());
	}

	@Test
	void saveDataKeepsLoadingNewRecordsInTheBackground() throws Exception {
		// Registers a data entity for type live, whose offsetvalue is checked below, and maps
		// live_hub to the workspace table live_ws.
		rows("insert into data_entity(type_name) values ('live'); insert into workspace_entity values ('live_hub', 'live_ws')");
		send("live", "{'id':0,'shop':{'no':6}}");
		send("live", "{'id':1,'due':'05/01/2020','tag':'<b>','shop':{'no':7}}");
		// COLUMNS has a single "]", so replace appends a shop_no column displayed as branch.
		String saved = connector.saveData(request("{'connectionObject':{'servers':'SERVERS','group':'l'},'tables':['live'],"
				+ "'indexName':'live_hub','type':'live','dbType':'kafka','report_columns':" + COLUMNS.replace("]", ",{'columnName':"
				+ "'shop_no','columnDisplayName':'branch','orginalColumnName':'shop_no','tableDisplayType':'number'}]") + "}"), settings);
		assertEquals("{\"success\":true,\"tableName\":\"live_hub\"}", saved);
		// Sent after saveData has returned, so this record can arrive only through the background
		// load.
		send("live", "{'id':2,'due':'06/01/2020','shop':{'no':8}}");
		// The due value 05/01/2020 in dd/MM/yyyy is 5 January 2020, stored as 2020-01-05 00:00:00.
		// shop.no 7 flattens to shop_no, which is renamed branch. The record with id 0 has no row
		// in this listing.
		String expected = "[id=1.0,due=2020-01-05 00:00:00,branch=7.0, id=2.0,due=2020-01-06 00:00:00,branch=8.0]";
		await("select id, due, branch from \"datahub\".\"live_hub\" order by id", expected);
		await("select id, due, branch from \"workspace\".\"live_ws\" order by id", expected);
		// Three records went to live at offsets 0, 1 and 2, so the recorded offset is 2.
		await("select offsetvalue from data_entity where type_name = 'live'", "[offsetvalue=2]");
		assertEquals("[]", rows("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where COLUMN_NAME = 'tag'").toString(), "markup is left out");
		// Stops the background load so that its thread does not outlive this test.
		connector.deleteConsumer(request("{'indexName':'live_hub'}"), settings);
	}

	@Test
	void deleteConsumerStopsTheBackgroundLoad() throws Exception {
		send("stop", "{'id':1}");
		connector.saveData(request("{'connectionObject':{'servers':'SERVERS','group':'d'},'tables':['stop'],"
				+ "'indexName':'stop_hub','type':'stop','dbType':'kafka','report_columns':[]}"), settings);
		// With no report columns, id is stored as 1 and not as 1.0.
		await("select id from \"datahub\".\"stop_hub\"", "[id=1]");
		assertEquals("{\"success\":true}", connector.deleteConsumer(request("{'indexName':'stop_hub'}"), settings));
		// A second delete of the same index is expected to return {}.
		assertEquals("{}", connector.deleteConsumer(request("{'indexName':'stop_hub'}"), settings));
		// Waits up to 40 × 250 ms = 10 s for every load thread to end.
		for (int i = 0; i < 40 && loading(); i++) {
			Thread.sleep(250);
		}
		assertTrue(!loading(), "the load thread has ended");
		send("stop", "{'id':2}");
		Thread.sleep(2000);
		// The record sent after the stop must not be loaded, even after 2 s.
		assertEquals("[id=1]", rows("select id from \"datahub\".\"stop_hub\"").toString());
	}
}
