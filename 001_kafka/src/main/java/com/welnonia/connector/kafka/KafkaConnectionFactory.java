/*
 * Connects the data handler to Kafka by building a KafkaConsumer from the request's servers and
 * group values. testConnection and getTables only call listTopics. getEntities samples a few
 * records from the first requested topic into a temporary table through the inherited parseData,
 * reads the column mapping back with getMapping, then drops the table. saveData either loads a
 * capped batch synchronously or hands a full load to KafkaConnectionThread, and deleteConsumer
 * stops such a load through the static QueueMap keyed by indexName. Consumers created here are
 * closed in finally blocks, and failures are mostly logged and rethrown as DataHandlerException
 * with code CI-DI-017.
 */
package com.welnonia.connector.kafka;

import com.main.dh.connector.AConnector;
import com.main.dh.data.DataStorageHandler;
import com.main.dh.db.DHDbUtil;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DHExceptionMessage;
import com.main.dh.exception.DataHandlerException;
import com.main.dh.exception.DataStorageHandlerException;
import com.main.dh.exception.ReservedWordsUsageException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.connect.json.JsonDeserializer;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class KafkaConnectionFactory extends AConnector {

	private final static Logger logger = Logger
			.getLogger(KafkaConnectionFactory.class.getName());

	/**
	 * Succeeds only if listTopics returns, which needs a round trip to a reachable broker. Any
	 * failure becomes a DataHandlerException, including a missing servers or group key, which
	 * fails on get(...).toString(). Auto commit is off because no records are read.
	 */
	@Override
	public String testConnection(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException {
		logger.info("Enter Control to testConnection() of "
				+ this.getClass().getName());
		JSONObject responseObject = new JSONObject();
		KafkaConsumer<String, String> kafkaConsumer = null;
		try {
			String servers = jsonObject.get("servers").toString();
			String groupId = jsonObject.get("group").toString();
			String autoCommitInterval = "1000";
			String sessionTimeOutmilliseconds = "10000";
			// Add consumer properties to set up a consumer group
			Properties props = new Properties();
			props.put("bootstrap.servers", servers);
			props.put("group.id", groupId);
			props.put("enable.auto.commit", "false");
			props.put("auto.commit.interval.ms", autoCommitInterval);
			props.put("session.timeout.ms", sessionTimeOutmilliseconds);
			props.put("key.deserializer", StringDeserializer.class);
			props.put("value.deserializer", StringDeserializer.class);
			kafkaConsumer = new KafkaConsumer<>(props);
			kafkaConsumer.listTopics();
			responseObject.put("success", true);
		} catch (Exception e) {
			logger.error(e
					+ " "
					+ org.apache.commons.lang3.StringUtils.join(
							e.getStackTrace(), ','));
			responseObject.put("success", false);
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e, "Connection Error -" +e.getMessage(), "CI-DI-017");
		} finally {
			if (kafkaConsumer != null) {
				kafkaConsumer.close();
			}
		}
		return responseObject.toJSONString();
	}

	/**
	 * Returns {"tables": [...]} holding every topic name the broker reports through listTopics, in
	 * the key order of the returned map. The consumer never subscribes or polls, so no group
	 * offsets are touched.
	 */
	@Override
	public String getTables(JSONObject jsonObject, DataHandlerSettings diSettings) throws DataHandlerException {
		logger.info("Enter Control to getTables() of "
				+ this.getClass().getName());
		JSONObject responseObject = new JSONObject();
		KafkaConsumer<String, String> kafkaConsumer = null;
		try {
			String servers = jsonObject.get("servers").toString();
			String groupId = jsonObject.get("group").toString();
			String autoCommitInterval = "1000";
			String sessionTimeOutmilliseconds = "10000";
			// Add consumer properties to set up a consumer group
			Properties props = new Properties();
			props.put("bootstrap.servers", servers);
			props.put("group.id", groupId);
			props.put("enable.auto.commit", "false");
			props.put("auto.commit.interval.ms", autoCommitInterval);
			props.put("session.timeout.ms", sessionTimeOutmilliseconds);
			props.put("key.deserializer", StringDeserializer.class);
			props.put("value.deserializer", JsonDeserializer.class);
			kafkaConsumer = new KafkaConsumer<String, String>(props);

			Map<String, List<PartitionInfo>> topicsList = kafkaConsumer
					.listTopics();
			Iterator<String> topicNames = topicsList.keySet().iterator();
			JSONArray tablesArray = new JSONArray();

			while (topicNames.hasNext()) {
				String topicName = topicNames.next();
				tablesArray.add(topicName);
			}
			responseObject.put("tables", tablesArray);
		} catch (Exception e) {
			logger.error(e
					+ " "
					+ org.apache.commons.lang3.StringUtils.join(
							e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,e.getMessage(),"CI-DI-017");
		} finally {
			if (kafkaConsumer != null) {
				kafkaConsumer.close();
			}
		}
		return responseObject.toJSONString();
	}

	/**
	 * Always throws UnsupportedOperationException, which is unchecked and so reaches callers
	 * outside the declared DataHandlerException.
	 */
	@Override
	public String getRelationShip(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException {
		logger.info("Enter Control to getRelationShip() of "
				+ this.getClass().getName());

		/* throw UnSupportedOperation Exception for Kafka Connection */
		throw new UnsupportedOperationException("Command Not Supported");
	}
	
	/**
	 * Delegates fully to getEntities, so validation has the same side effects: a table named by
	 * indexName is cleared, filled from the topic and dropped again.
	 */
	@Override
	public String validateEntities(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException, IOException, Exception {
		return getEntities(jsonObject, diSettings).toString();
        
	}

	/**
	 * Infers column types by loading a small sample of topic records into a scratch table and
	 * reading its mapping back. The response is {"dbType": ..., "entities": [...]}, filtered to
	 * report_columns when that key is present.
	 */
	@Override
	public String getEntities(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException, IOException {
		logger.info("Enter Control to getEntities() of "
				+ this.getClass().getName());
		// connectionId stays "0"; it is only parsed to give ReservedWordsUsageException a numeric
		// id.
		String connectionId = "0";
		JSONObject responseObject = new JSONObject();
		KafkaConsumer<String, String> kafkaConsumer = null;

		// Presence alone sets the flag, so a request carrying "limitedData": false still counts as
		// limited.
		boolean limitedData = jsonObject.get("limitedData") != null;
		boolean isFromDataHub = jsonObject.get("isFromDataHub") == null ? false
				: (boolean) jsonObject.get("isFromDataHub");
		String dbType = jsonObject.get("dbType").toString();

		boolean isFromModifiedEntities = jsonObject.get("isFromModifiedEntities") != null ? (boolean) jsonObject.get("isFromModifiedEntities"): false;
		String datahubDbName = jsonObject.get("datahubName") != null ? (String)jsonObject.get("datahubName") : diSettings.getClickHouseDataHubDB();
		String datawsDbName = jsonObject.get("datawsName") != null ? (String)jsonObject.get("datawsName") : diSettings.getClickHouseDataWorkspaceDB();
		String dataModelDbName = jsonObject.get("dataModelDbName") != null ? (String)jsonObject.get("dataModelDbName") : diSettings.getClickHouseDataModelDB();
		// The scratch table lives in the data model database unless isFromDataHub selects the
		// datahub database. Each name falls back to the DataHandlerSettings value when the request
		// omits it.
		String dataStorageName = dataModelDbName;
		if(isFromDataHub) {
			dataStorageName = datahubDbName;
		}
		
		try {
			String indexName = jsonObject.get("indexName").toString();
			String type = jsonObject.get("type").toString();
			String servers = jsonObject.get("servers").toString();
			String groupId = jsonObject.get("group").toString();
			String autoCommitInterval = "1000";
			String sessionTimeOutmilliseconds = "30000";

			Map<String, String> dataTypeMap = new HashMap<String, String>();
			Map<String, String> dateFormatMap = new HashMap<String, String>();
			Map<String, String> displayNamesMap = new HashMap<String, String>();
			DataStorageHandler storageHandler =new DataStorageHandler(); 
			// Clears any table already under indexName before sampling, so the mapping below
			// reflects only the records parsed in this call.
			storageHandler.deleteTableIfExisits((String) jsonObject.get("indexName"), dataStorageName, diSettings);
			// Only the first entry of tables is read. An empty array throws
			// IndexOutOfBoundsException, which the outer catch turns into DataHandlerException.
			String topicName = ((JSONArray) jsonObject.get("tables")).get(0)
					.toString();
			// Add consumer properties to set up a consumer group
			Properties props = new Properties();
			props.put("bootstrap.servers", servers);
			props.put("group.id", groupId);
			// Unlike testConnection and getTables, auto commit is on here, because records are
			// actually consumed.
			props.put("enable.auto.commit", "true");
			props.put("auto.commit.interval.ms", autoCommitInterval);
			props.put("session.timeout.ms", sessionTimeOutmilliseconds);
			props.put("key.deserializer", StringDeserializer.class);
			props.put("value.deserializer", StringDeserializer.class);
			kafkaConsumer = new KafkaConsumer<>(props);
			kafkaConsumer.subscribe(Collections.singletonList(topicName));
			JSONObject jsonobject = null;
			JSONArray jsonArrays = new JSONArray();

			try {
				// Every listed column is checked against the reserved words, visible or not. The
				// first match aborts the whole call with ReservedWordsUsageException.
				if (jsonObject.get("report_columns") != null) {
					//for getting reserve word list
					List<String> reserveKeywordList= DHDbUtil.getReserveWordsList(diSettings);   
					jsonArrays = (JSONArray) new JSONParser().parse(jsonObject
							.get("report_columns").toString());
					for (int j = 0; j < jsonArrays.size(); j++) {
						jsonobject = (JSONObject) jsonArrays.get(j);
						String columnName=jsonobject.get("columnName").toString();
						
						//checking column with reserve word
						String reservedWordCheck=columnName.toLowerCase().trim();
						if(reserveKeywordList.contains(reservedWordCheck))	
						 {	int connId = Integer.parseInt(connectionId);
							throw new ReservedWordsUsageException("Columns Names with Resevred Words are not allowed","",connId, columnName);
						 }				
						
						// Only columns whose visible value equals "yes" in any case feed the maps.
						// dataTypeMap and dateFormatMap are keyed by columnName, displayNamesMap
						// by orginalColumnName.
						if (jsonobject.get("visible").toString()
								.equalsIgnoreCase("yes")) {
							dataTypeMap.put(jsonobject.get("columnName")
									.toString(), jsonobject.get(
									"tableDisplayType").toString());
							displayNamesMap.put(jsonobject.get(
									"orginalColumnName").toString(),
									jsonobject.get("columnDisplayName")
											.toString());
							if (jsonobject.get("tableDisplayType").equals(
									"date")
									|| jsonobject.get("tableDisplayType")
											.equals("datetime"))
								dateFormatMap.put(jsonobject.get("columnName")
										.toString(), jsonobject.get("dateFormat")
										.toString());
						}
					}
				}
			} catch (ParseException e) {
				logger.error(e
						+ " "
						+ org.apache.commons.lang3.StringUtils.join(
								e.getStackTrace(), ','));

				logger.error("Error : "
						+ DHExceptionMessage.getExceptionMessage(e));
				e.printStackTrace();
			}

			// i counts both polls and parsed records. With records on the first poll: record one
			// is parsed and i becomes 1, record two is parsed and the loop breaks, then the outer
			// i++ gives 2 and ends the loop. With an empty first poll: seek, i becomes 1, and the
			// second poll parses one record. So at most two records reach parseData.
			for (int i = 0; i <= 1; i++) {
				ConsumerRecords<String, String> consumerRecords = kafkaConsumer
						.poll(500);
				for (Iterator<ConsumerRecord<String, String>> iterator = consumerRecords
						.iterator(); iterator.hasNext();) {
					ConsumerRecord<String, String> record = iterator.next();

					// Each value is parsed as JSON; a non-JSON value throws ParseException outside
					// the inner try and fails the call.
					Object jsonNode = new JSONParser().parse(record.value()
							+ "");

					parseData(jsonNode, indexName, type, dataTypeMap,
							displayNamesMap, dateFormatMap, diSettings, dbType, limitedData, dataStorageName);
					if (i == 1) {
						break;
					}
					i++;
				}
				Thread.sleep(1000);

				// An empty first poll rewinds partition 0 only, so a topic whose data sits only in
				// other partitions is not rewound.
				if (i == 0) {
					if (consumerRecords.count() <= 0) {
						TopicPartition topicPartition = new TopicPartition(
								topicName, 0);
						kafkaConsumer.seekToBeginning(Collections
								.singletonList(topicPartition));
					}
				}
			}
			Thread.sleep(1000);

			JSONArray responseArray = new JSONArray();
			// The mapping comes from the scratch table filled by parseData. Each entry is tagged
			// with the topic name so callers know its source.
			JSONArray mapping = (JSONArray) getMapping(diSettings, type,
					indexName, isFromDataHub, dataStorageName).get("mapping");
			for (int j = 0; j < mapping.size(); j++) {
				JSONObject mappingsObject = (JSONObject) mapping.get(j);
				mappingsObject.put("tableName", topicName);
				responseArray.add(mappingsObject);
			}
			JSONArray reportEntities = new JSONArray();

			// Entities follow the order of report_columns. Each matching entity takes that
			// column's dateFormat, and unmatched entities are left out.
			if (jsonObject.get("report_columns") != null) {
				JSONArray reportColumnsArray = (JSONArray) jsonObject
						.get("report_columns");
				for (int j = 0; j < reportColumnsArray.size(); j++) {
					JSONObject reportColumn = (JSONObject) reportColumnsArray.get(j);
					for (int k = 0; k < responseArray.size(); k++) {
						JSONObject entity = (JSONObject) responseArray.get(k);

						if (entity.get("columnName").equals(reportColumn.get("columnName"))) {
							entity.put("dateFormat", reportColumn.get("dateFormat"));
							reportEntities.add(entity);
						}
					}
				}
				responseObject.put("dbType", dbType);
				responseObject.put("entities", reportEntities);
			} else {
				responseObject.put("dbType", dbType);
				responseObject.put("entities", responseArray);
			}
			// The scratch table only serves to derive the mapping, so it is dropped again. A
			// failure here is printed but does not fail the response.
			try {
				storageHandler.deleteTableIfExisits(indexName,
						dataStorageName, diSettings);
			} catch (DataStorageHandlerException e) {
				e.printStackTrace();
			}

		} catch (IllegalArgumentException e) {
			logger.error(e
					+ " "
					+ org.apache.commons.lang3.StringUtils.join(
							e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,e.getMessage(),"CI-DI-017");
		} catch (Exception e) {
			logger.error(e
					+ " "
					+ org.apache.commons.lang3.StringUtils.join(
							e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,e.getMessage(),"CI-DI-017");

		} finally {
			if (kafkaConsumer != null) {
				// commitAsync queues a commit of the positions reached by the polls, then close
				// releases the consumer and its group membership.
				kafkaConsumer.commitAsync();
				kafkaConsumer.close();
			}
		}
		return responseObject.toJSONString();
	}

	/**
	 * Loads topic records into the table named indexName in the datahub database. With limitedData
	 * the load runs here and is capped; otherwise KafkaConnectionThread runs it and this method
	 * returns at once with {"tableName": ..., "success": true}.
	 */
	@SuppressWarnings({ "unchecked", "deprecation", "static-access" })
	@Override
	public String saveData(JSONObject jsonObject, DataHandlerSettings diSettings) throws DataHandlerException {
		logger.info("Enter Control to saveData() of " + this.getClass().getName());
		JSONObject responseObject = new JSONObject();
		JSONParser parser = new JSONParser();
		JSONObject connectionObject = (JSONObject) jsonObject.get("connectionObject");
		// Defaults: deleteIndex and isrequestFromMashup are true when absent, and offset is -1, a
		// value passed on only to the thread.
		boolean deleteIndex = jsonObject.get("deleteIndex") != null ? (boolean) jsonObject.get("deleteIndex") : true;
		String servers = connectionObject.get("servers").toString();
		String groupId = connectionObject.get("group").toString();
		String topicName = ((JSONArray) jsonObject.get("tables")).get(0).toString();
		String indexName = jsonObject.get("indexName") != null ? jsonObject.get("indexName").toString() : null;
		String reportType = jsonObject.get("type") != null ? jsonObject.get("type").toString() : null;
		Boolean limitedData = jsonObject.get("limitedData") != null;
		Long offset = jsonObject.get("offset") == null ? -1l : Long.parseLong(jsonObject.get("offset").toString());
		boolean isrequestFromMashup = jsonObject.get("isrequestFromMashup") == null ? true : (boolean) jsonObject.get("isrequestFromMashup");
		String autoCommitInterval = "1000";
		String sessionTimeOutmilliseconds = "30000";
		String metadata = jsonObject.get("report_columns") != null ? jsonObject.get("report_columns").toString()
				: null;
		KafkaConsumer<String, String> kafkaConsumer = null;
		String maxAge = (jsonObject.get("maxage") != null) ? jsonObject.get("maxage").toString() : null;
		String maxAgeUnits = (jsonObject.get("maxageunits") != null) ? jsonObject.get("maxageunits").toString() : null;
		String dbType = jsonObject.get("dbType").toString();
		boolean isFromModifiedEntities = jsonObject.get("isFromModifiedEntities") != null ? (boolean) jsonObject.get("isFromModifiedEntities"): false;
		String datahubDbName = jsonObject.get("datahubName") != null ? (String)jsonObject.get("datahubName") : diSettings.getClickHouseDataHubDB();
		String datawsDbName = jsonObject.get("datawsName") != null ? (String)jsonObject.get("datawsName") : diSettings.getClickHouseDataWorkspaceDB();
		String dataModelDbName = jsonObject.get("dataModelDbName") != null ? (String)jsonObject.get("dataModelDbName") : diSettings.getClickHouseDataModelDB();

		try {
			JSONArray parsedMetaData = (JSONArray) parser.parse(metadata);
			Map<String, String> dataTypeMap = new HashMap<String, String>();
			Map<String, String> dateFormatMap = new HashMap<String, String>();
			Map<String, String> displayNamesMap = new HashMap<String, String>();
			JSONObject jsonobject = null;
			// Mashup requests key dataTypeMap and dateFormatMap by columnDisplayName, others by
			// columnName. displayNamesMap always maps orginalColumnName to columnDisplayName.
			for (int i = 0; i < parsedMetaData.size(); i++) {
				jsonobject = (JSONObject) parsedMetaData.get(i);
				if (isrequestFromMashup) {
					dataTypeMap.put(jsonobject.get("columnDisplayName").toString(),
							jsonobject.get("tableDisplayType").toString());
				} else {
					dataTypeMap.put(jsonobject.get("columnName").toString(),
							jsonobject.get("tableDisplayType").toString());
				}
				displayNamesMap.put(jsonobject.get("orginalColumnName").toString(),
						jsonobject.get("columnDisplayName").toString());
				if (jsonobject.get("tableDisplayType").equals("date")
						|| jsonobject.get("tableDisplayType").equals("datetime")) {
					if (isrequestFromMashup) {
						dateFormatMap.put(jsonobject.get("columnDisplayName").toString(),
								jsonobject.get("dateFormat").toString());

					} else {
						dateFormatMap.put(jsonobject.get("columnName").toString(),
								jsonobject.get("dateFormat").toString());
					}
				}
			}
			// Unlike getEntities, this clears and fills the datahub database regardless of
			// isFromDataHub.
			if (deleteIndex) {
				DataStorageHandler storageHandler = new DataStorageHandler();
				storageHandler.deleteTableIfExisits((String) jsonObject.get("indexName"),
						datahubDbName, diSettings);
				
			}
			if (limitedData) {
				Properties props = new Properties();
				props.put("bootstrap.servers", servers);
				props.put("group.id", groupId);
				props.put("enable.auto.commit", "true");
				props.put("auto.commit.interval.ms", autoCommitInterval);
				props.put("session.timeout.ms", sessionTimeOutmilliseconds);
				props.put("key.deserializer", StringDeserializer.class);
				props.put("value.deserializer", StringDeserializer.class);
				kafkaConsumer = new KafkaConsumer<>(props);
				kafkaConsumer.subscribe(Collections.singletonList(topicName));
				int dataCount = 0;
				int i = 0;
				// Runs at most 10 polls of up to 1000 ms and stops early once 1000 records are
				// parsed. For example, polls of 600 and 500 records stop after record 1000,
				// partway through the second poll.
				i: while (i < 10) {
					ConsumerRecords<String, String> consumerRecords = kafkaConsumer.poll(1000);
					for (Iterator<ConsumerRecord<String, String>> iterator = consumerRecords.iterator(); iterator
							.hasNext();) {
						ConsumerRecord<String, String> record = iterator.next();
						Object jsonNode = new JSONParser().parse(record.value() + "");
						parseData(jsonNode, indexName, reportType, dataTypeMap, displayNamesMap, dateFormatMap,
								diSettings, dbType, limitedData, datahubDbName);
						dataCount = dataCount + 1;
						if (dataCount >= 1000) {
							break i;
						}
					}
					// Mirrors getEntities: an empty first poll rewinds partition 0 to the earliest
					// offset before the next poll.
					if (i == 0) {
						if (consumerRecords.count() <= 0) {
							TopicPartition topicPartition = new TopicPartition(topicName, 0);
							kafkaConsumer.seekToBeginning(Collections.singletonList(topicPartition));
						}
					}
					i++;
				}
			} else {
				// The thread receives every setting needed to run on its own. It is not joined, so
				// this method reports success before any record is loaded.
				KafkaConnectionThread thread = new KafkaConnectionThread(diSettings, servers, groupId,
						topicName, indexName, reportType, limitedData, offset, deleteIndex, dataTypeMap,
						displayNamesMap, dateFormatMap, maxAge, maxAgeUnits, isrequestFromMashup, datahubDbName, datawsDbName, dataModelDbName);
				thread.start();
			}
			responseObject.put("tableName", indexName);
		} catch (DataHandlerException e) {
			logger.error(e + " " + org.apache.commons.lang3.StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			JSONObject responseObj = new JSONObject();
			responseObj.put("errorCode", e.getErrorCode());
			responseObj.put("success", false);
			responseObj.put("error", e.getMessage());
			responseObj.put("errorTrace", e.getDetailedMessage());
			return responseObj.toJSONString();
		} catch (Exception e) {
			logger.error(e + " " + org.apache.commons.lang3.StringUtils.join(e.getStackTrace(), ','));
			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			e.printStackTrace();
			throw new DataHandlerException(e,e.getMessage(),"CI-DI-017");
		} finally {
			// Only the consumer from the limited path is closed here; the thread's consumer is
			// managed by the thread.
			if (kafkaConsumer != null) {
				kafkaConsumer.close();
			}
		}

		responseObject.put("success", true);
		return responseObject.toJSONString();
	}

	/**
	 * Returns {"success": true} when a running load is found, {"success": false} if stopping it
	 * throws, and "{}" otherwise.
	 */
	@Override
	public String deleteConsumer(JSONObject jsonObject, DataHandlerSettings diSettings)
			throws DataHandlerException, IOException {
		
		logger.info("Enter Control to deleteConsumer() of "
				+ this.getClass().getName());
		JSONObject responseObject = new JSONObject();

		try {
			// Consumers started by KafkaConnectionThread are tracked in QueueMap by indexName.
			// When no entry exists, nothing is stopped and the response is "{}".
			if (KafkaConnectionThread.QueueMap.get(jsonObject.get("indexName")) != null) {
				KafkaConsumer<String, String> kafkaConsumer = KafkaConnectionThread.QueueMap
						.get(jsonObject.get("indexName"));
				// wakeup() is the consumer's one thread-safe call: the thread leaves its loop and
				// closes the consumer itself.
				kafkaConsumer.wakeup();
				responseObject.put("success", true);
				// Dropping the entry means a repeated call for the same indexName finds nothing
				// and returns "{}".
				KafkaConnectionThread.QueueMap.remove(jsonObject
						.get("indexName"));
			}
		} catch (Exception e) {
			logger.error(e
					+ " "
					+ org.apache.commons.lang3.StringUtils.join(
							e.getStackTrace(), ','));

			logger.error("Error : " + DHExceptionMessage.getExceptionMessage(e));
			responseObject.put("success", false);
		}
		return responseObject.toJSONString();
	}

}
