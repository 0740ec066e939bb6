/*
 * Reads JSON records from one Kafka topic on its own thread and loads each record into data
 * storage. run polls the topic, turns each record into json-simple objects and hands them to
 * parseData. parseData flattens nested objects into underscore-joined columns, rewrites configured
 * date columns as UTC text, and stores the row in the main index and in each workspace index read
 * from the database. It also pushes the row to live listeners through populateDataToWebsocket.
 * After each poll, run writes the offset of the last record handled to the data_entity table, and
 * each running consumer is registered by index name in a static map shared by every instance.
 */
package com.welnonia.connector.kafka;

import com.fasterxml.jackson.databind.JsonNode;
import com.main.dh.data.DataRefreshHandler;
import com.main.dh.data.DataStorageHandler;
import com.main.dh.db.DHDbUtil;
import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DHExceptionMessage;
import com.main.dh.exception.DataHandlerErrorCodes;
import com.main.dh.exception.DataHandlerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.connect.json.JsonDeserializer;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class KafkaConnectionThread extends Thread
{
	/**
	 * Static and synchronized, so all instances share one map of running consumers keyed by
	 * indexName. A thread started for an index name that is already present replaces the earlier
	 * entry.
	 */
	static Map<String, KafkaConsumer> QueueMap = Collections.synchronizedMap(new HashMap<String, KafkaConsumer>());
	final Logger logger = Logger.getLogger(KafkaConnectionThread.class);
	private DataHandlerSettings diSettings;
	private String servers;
	private String group;
	private String topic;
	private String indexName;
	private String typeName;
	private Boolean continiousLoading;
	private boolean deleteOldIndex; 
	/**
	 * The start offset for partition 0, where -1 means read from the beginning. run resets it to
	 * -1 after its one seek.
	 */
	private long offset ;
	private JSONArray parsedMetaData;
	private Map<String, String> displayNamesMap;
	private Map<String, String> dateFormatMap;
	private Map<String, String> dataTypeMap;
	private String maxAge;
	private String maxAgeUnits;
	private boolean isrequestFromMashup;
	/**
	 * Refilled from the database on every poll, so workspace indexes added while the thread runs
	 * are picked up on the next pass.
	 */
	private JSONArray dataWSEntityArray = new JSONArray();
	/**
	 * Grows across records and is never cleared, so each stored row carries every column name this
	 * thread has seen so far, in HashSet order.
	 */
	private Set<String> Columns = new HashSet<String>();
	private String datahubDbName;
	private String datawsDbName;
	private String dataModelDbName;
	/**
	 * getFormatOfDate tries these patterns in list order and takes the first that fits, so the
	 * order decides the result when several patterns parse the same text.
	 */
	protected List<String> dateFormats = Arrays.asList("yyyy-MM-dd'T'HH:mm:ss.SSS","yyyy-MM-dd HH:mm:ss","yyyy-MM-dd","yyyy-MM-dd HH:mm","E MMM dd HH:mm:ss Z yyyy","yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd'T'HH:mm:ss.SSSSSSS","M/d/yy","MMM d, yyyy","MMMM d, yyyy","MMMM d, yyyy","EEEE, MMMM d, yyyy","MMM d, yyyy","dd/MMM/yyyy","MMM/dd/yyyy","yyyy/MMM/dd","dd-MMM-yyyy","MMM-dd-yyyy","yyyy-MMM-dd","dd/MM/yyyy","MM/dd/yyyy","yyyy/MM/dd","dd-MM-yyyy","MM-dd-yyyy","yyyy-MM-dd","dd-MM-yy","dd/MM/yy","MM/dd/yyyy HH:mm","dd/MMM/yyyy HH:mm:ss" );
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
	/**
	 * Only stores its arguments. The maps are kept by reference, so changes the caller makes later
	 * are seen by parseData.
	 */
	public KafkaConnectionThread(DataHandlerSettings dISettings, String servers, String group, String topic, String indexName,String typeName, Boolean continiousLoading,long offset, boolean deleteIndex, Map<String, String> dataTypeMap, Map<String, String> displayNamesMap, Map<String, String> dateFormatMap, String maxAge,String maxAgeUnits, boolean isrequestFromMashup, String datahubDbName, String datawsDbName, String dataModelDbName)
	{
		this.diSettings=dISettings;
		this.servers = servers;
		this.group = group;
		this.topic = topic;
		this.indexName = indexName;
		this.typeName =typeName;
		this.continiousLoading = continiousLoading;
		this.deleteOldIndex = deleteIndex;
		this.dataTypeMap = dataTypeMap;
		this.displayNamesMap = displayNamesMap;
		this.dateFormatMap = dateFormatMap;
		this.offset = offset;
		this.maxAge = maxAge;
		this.maxAgeUnits = maxAgeUnits;
		this.isrequestFromMashup = isrequestFromMashup;
		this.datahubDbName = datahubDbName;
		this.datawsDbName = datawsDbName;
		this.dataModelDbName=dataModelDbName;
	}

	/**
	 * Sets up the consumer, then loops: poll, parse each record, and save the last offset. The
	 * loop leaves only on WakeupException, after which the consumer and any open connection are
	 * closed.
	 */
	public void run()
	{
		logger.info("Enter Control to run() of " + this.getClass().getName());
		KafkaConsumer<String, JsonNode> kafkaConsumer = null;
		Connection connection = null;

		try
		{
			String autoCommitInterval = "1000";
			String sessionTimeOutmilliseconds = "30000";

			Properties props = new Properties();
			// Commits run both on a 1000 ms timer and per record through commitAsync below. Keys
			// arrive as strings, and values arrive as Jackson JsonNode through the Kafka Connect
			// JSON deserializer.
			props.put("bootstrap.servers", servers);
			props.put("group.id", group);
			props.put("enable.auto.commit", "true");
			props.put("auto.commit.interval.ms", autoCommitInterval);
			props.put("session.timeout.ms", sessionTimeOutmilliseconds);
			props.put("key.deserializer", StringDeserializer.class);
			props.put("value.deserializer", JsonDeserializer.class);

			kafkaConsumer = new KafkaConsumer<String, JsonNode>(props);
			kafkaConsumer.subscribe(Collections.singletonList(topic));
			QueueMap.put(indexName, kafkaConsumer);
			boolean loadDataFromFirst = false; 
			// offsetvalue starts at the requested offset. So if the first pass handles no records
			// and offset is not -1, that offset is still written once, because it differs from
			// prevoffsetvalue of -1.
			long offsetvalue=offset;

			if(offset==-1)
			{
				loadDataFromFirst=true;
			}
			long prevoffsetvalue = -1;
			// This loop ends when deleteConsumer wakes the consumer up. Errors inside one pass are
			// logged and polling goes on.
			while (true)
			{
				try
				{	
					// Waits at most 100 ms, so the loop also spins when the topic is idle.
					ConsumerRecords<String, JsonNode> consumerRecords = kafkaConsumer.poll(100);
					if(offset!=-1)
					{
						// The seek comes after the first poll, so records from that poll are
						// handled before the position moves. For example, with offset 42, later
						// polls on partition 0 continue from 42. Clearing offset makes this happen
						// only once.
						kafkaConsumer.seek(new TopicPartition(topic, 0), offset);
						offset=-1;
					}
					DHDbUtil dHDbUtil = new DHDbUtil();
					dataWSEntityArray = dHDbUtil.getWorkspaceData(diSettings,indexName);
					for (Iterator iterator = consumerRecords.iterator(); iterator.hasNext();)
					{
						ConsumerRecord<String, JsonNode> record = (ConsumerRecord<String, JsonNode>) iterator.next();
						// A record that fails is logged and skipped, so the rest of the batch is still
						// loaded.
						try
						{
							// The JsonNode's text is parsed again by json-simple, giving the
							// JSONObject or JSONArray that parseData and its helpers expect.
							Object jsonNode = new JSONParser().parse(record.value() + "");
							offsetvalue = record.offset();
							parseData(jsonNode, indexName, typeName, dataTypeMap,displayNamesMap, dateFormatMap, datahubDbName);
						}
						catch (Exception e)
						{
							logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));
						}
						// Runs for every record, including ones that failed to parse, so a failed
						// record is committed as read.
						kafkaConsumer.commitAsync();
					}

					if (typeName != null && !typeName.isEmpty())
					{
					}

					// Rewinding happens after the first pass has been handled. With offset -1,
					// records from that first poll are processed, then partition 0 is read again
					// from the start.
					if (loadDataFromFirst)
					{
						TopicPartition topicPartition = new TopicPartition(topic, 0);
						kafkaConsumer.seekToBeginning(Collections.singletonList(topicPartition));
						loadDataFromFirst = false; 
					}

					// Only the offset of the last record handled is stored, and only when it
					// changed since the last write. It is saved as text against typeName. A failed
					// write is tried again on the next pass.
					if(prevoffsetvalue != offsetvalue)
					{
						System.out.println("prevoffsetvalue  :::::::"+prevoffsetvalue+":::::::offsetvalue:::::::::::"+offsetvalue);
						
						PreparedStatement preparedStatement = null;
						// A connection left open by a failed write is closed first.
						if(connection!=null) connection.close();
						connection = new DHDbUtil().getDbConnection(diSettings);
						// Keyed on typeName, so every data_entity row with this type name gets the
						// same offset.
						preparedStatement  = connection.prepareStatement("update data_entity set offsetvalue=? where type_name = ?");
						preparedStatement.setString(1, offsetvalue+"");
						preparedStatement.setString(2, typeName);
						preparedStatement.execute();
						prevoffsetvalue = offsetvalue;
						if(preparedStatement!=null){
							preparedStatement.close();
						}
						
                       if(connection!=null && !connection.isClosed()){
    					connection.close();
						}
					
					}
				}
				catch (WakeupException e)
				{
					break;
				}
				catch (Exception e)
				{
					logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));
				}
			}

		}
		catch (Exception e)
		{
			logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));
		}
		finally
		{
			if(kafkaConsumer!=null){
				kafkaConsumer.close();
			}
			try {
				if(connection!=null){
					connection.close();
				}
			} catch (SQLException e) {
				logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));
			}
			
		}
	}
	/**
	 * Returns the first pattern in dateFormats that parses the text and is longer than it, or null
	 * when none qualifies. Each pattern that fails to parse logs an error before the next one is
	 * tried.
	 */
	private String getFormatOfDate(String dateString) 
	{
		logger.info("Enter Control to getFormatOfDate() of " + this.getClass().getName());
		String format = null;
		for (String formatString : dateFormats) 
		{
			try 
			{
				SimpleDateFormat simpledateformat  = new SimpleDateFormat(formatString); 
				simpledateformat.parse(dateString);
				if(dateString.length() < formatString.length()){
					format = formatString;
					break;
				}
			} 
			catch (ParseException e) {logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));}
		}
		return format;
	}
	
	
	/**
	 * An array is handled by calling itself on each element, so each element becomes its own row.
	 * An object is flattened into dataObject, pushed live once as received, has its date columns
	 * rewritten, and is stored and pushed again. Any failure is wrapped in DataHandlerException
	 * for the caller to log.
	 */
	protected void parseData(Object dataObj, String indexName, String typeName, Map<String, String> dataTypeMap, Map<String, String> displayNamesMap, Map<String, String> dateFormatMap, String datahubDbName) throws DataHandlerException 
	{
		logger.info("Enter Control to parseData() of " + this.getClass().getName());

		JSONObject dataObject = new JSONObject ();
		JSONObject dataObjectForLive = new JSONObject();
		HashMap <String,ArrayList<Object>> tempdataObject = new HashMap <String,ArrayList<Object>>();

		List<String> keylist= new ArrayList<>();
		DataStorageHandler storageHandler = new DataStorageHandler();		
	
		try
		{
			if(dataObj instanceof JSONArray)
			{
				JSONArray jsArray = (JSONArray)dataObj;
				for(int i=0;i<jsArray.size();i++)
				{
					Object dataOb = jsArray.get(i);
					parseData(dataOb, indexName, typeName, dataTypeMap, displayNamesMap, dateFormatMap, datahubDbName);
				}
			}
			else
			{
				// Anything that is neither a JSONArray nor a JSONObject fails this cast and ends
				// in DataHandlerException.
				JSONObject jsonObj = (JSONObject)dataObj;
				for(int i=0;i<jsonObj.size();i++)
				{
					Iterator it = jsonObj.keySet().iterator();	
					while (it.hasNext())
					{
						String key = (String)it.next();
						Object value = jsonObj.get(key);

						// A key is swapped for its display name when the map holds it.
						if (isrequestFromMashup && displayNamesMap.containsKey(key))
							key = displayNamesMap.get(key);

						String path = key;	
						// A top-level null is kept in the row but is not added to keylist, unlike
						// a nested null in getObject.
						if(value == null) 
						{
							dataObject.put(key, value);
							continue;
						}
						if(value.getClass().getName().equals("org.json.simple.JSONObject"))
						{
							getObject((JSONObject)value, dataObject, tempdataObject, keylist, path, dataTypeMap, displayNamesMap, dateFormatMap);
						}
						else if(value.getClass().getName().equals("org.json.simple.JSONArray"))
						{
							getAray((JSONArray)value, dataObject, tempdataObject, keylist, path, dataTypeMap, displayNamesMap, dateFormatMap);
						}
						else 
						{
							try
							{
								// A key or value rejected by validateData is left out of the row,
								// and the other keys are still kept.
								DHDbUtil.validateData(key);
								DHDbUtil.validateData(value.toString() );
							}
							catch(Exception e)
							{
								continue;
							}
							dataObject.put(key, (value+"").trim());
							keylist.add(key);
						}
					}
				}

				// Sent as a separate copy parsed from the JSON text, so this first push shows the
				// values before date conversion.
				populateDataToWebsocket(new JSONParser().parse(dataObject.toJSONString()), typeName);
				List<String> dateFiledsList = new ArrayList<String>();

				Set keySet = dateFormatMap.keySet();                
				for(Iterator it = keySet.iterator(); it.hasNext();)
				{
					String columnName = (String) it.next();
					String dateformat = dateFormatMap.get(columnName);

					// A column with an empty format is left as it is and is not counted as a date
					// column.
					if(dateformat.length()>0)
					{
						SimpleDateFormat formater = new SimpleDateFormat(dateformat);
						formater.setTimeZone(TimeZone.getTimeZone("UTC"));
					
						try
						{
							// Parsed in UTC and written back as "yyyy-MM-dd HH:mm:ss" UTC. If the
							// text does not match, the original value stays, but the column is
							// still listed as a date field.
							dataObject.put(columnName, ConvertDateToString(formater.parse(dataObject.get(columnName).toString())));
						}
						catch(ParseException e)
						{

						}	

						dateFiledsList.add(columnName);

					}

				}

				// Both names refer to the same object, so the later live push carries the
				// converted dates.
				dataObjectForLive =dataObject;
				for(int i=0;i<dateFiledsList.size();i++)
				{
					dataObjectForLive.put(dateFiledsList.get(i), dataObjectForLive.get(dateFiledsList.get(i)));
				}

				Columns.addAll(keylist);

				JSONObject dataObjects = new JSONObject();        
				// The row goes in as JSON text. The column list holds every key seen by this
				// thread, not only this record's keys.
				dataObjects.put("data", dataObject.toString());
				dataObjects.put("columns", new ArrayList<String>(Columns));
				dataObjects.put("dataTypeMap", dataTypeMap);

				// Stored first in the main index in datahubDbName. The flag before the last two
				// arguments is false here and true for the workspace copies below.
				storageHandler.processData(diSettings, null, null, dataObjects, "kafka", false, indexName, datahubDbName, false, false, null, null, typeName, false, null, null);
			

				if(dataWSEntityArray!=null && dataWSEntityArray.size()>0)
				{
					for (int i = 0; i < dataWSEntityArray.size(); i++)
					{
						JSONObject wsObj = (JSONObject) dataWSEntityArray.get(i);
						if(wsObj.get("indexname")!=null){
							// Entries without an indexname are skipped. Each remaining workspace
							// gets the same row in datawsDbName.
							storageHandler.processData(diSettings, null, null, dataObjects, "kafka", false, wsObj.get("indexname").toString(), datawsDbName, false, false, null, null, typeName, true, null, null);
						}
					}
				}
				populateDataToWebsocket(dataObjectForLive, typeName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,e.getMessage(),DataHandlerErrorCodes.OTHER);
		}
	}


	/**
	 * Wraps the row as {"data":[row],"reportType":typeName} and hands the text to the shared
	 * DataRefreshHandler, keyed by typeName.
	 */
	private static void populateDataToWebsocket(Object data, String typeName) throws DataHandlerException 
	{
		try
		{
			JSONObject websocketResponseData = new JSONObject();
			JSONArray dataArray = new JSONArray();
			dataArray.add(data);
			websocketResponseData.put("data", dataArray);
			websocketResponseData.put("reportType", typeName);
			DataRefreshHandler.getInstance().onDataUpdate(websocketResponseData.toJSONString(), typeName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new DataHandlerException(e,e.getMessage(),DataHandlerErrorCodes.OTHER);
		}
	}

	/**
	 * Only elements that are JSONObjects are flattened, all under the array's own path, so scalars
	 * and nested arrays inside an array are dropped. For path "items" and [{"id":1},{"id":2}],
	 * items_id ends as "2" and appears twice in keylist.
	 */
	public void getAray(JSONArray array,JSONObject dataObject,HashMap <String,ArrayList<Object>> tempdataObject, List<String> keylist, String path, Map<String, String> dataTypeMap, Map<String, String> displayNamesMap, Map<String, String> dateFormatMap) throws DataHandlerException
	{
		logger.info("Enter Control to getAray() of " + this.getClass().getName());

		try
		{
			for (int i = 0; i < array.size(); i++) 
			{
				Object element=array.get(i);
				if(element.getClass().getName().equals("org.json.simple.JSONObject"))
					getObject((JSONObject)element, dataObject, tempdataObject, keylist, path, dataTypeMap, displayNamesMap, dateFormatMap);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,e.getMessage(),DataHandlerErrorCodes.OTHER);
		}
	}

	/**
	 * Flattens one object by joining names with "_" onto path and recursing into nested objects
	 * and arrays. For top key "a" holding {"b":{"c":5}}, the row gets a_b_c = "5". Scalars are
	 * stored as trimmed text and recorded in keylist.
	 */
	public void getObject(JSONObject jsonObj,JSONObject dataObject, HashMap <String,ArrayList<Object>> tempdataObject,List<String> keylist, String path, Map<String, String> dataTypeMap, Map<String, String> displayNamesMap, Map<String, String> dateFormatMap) throws DataHandlerException
	{
		logger.info("Enter Control to getObject() of " + this.getClass().getName());

		try
		{
			Iterator it = jsonObj.keySet().iterator();
			while (it.hasNext()) 
			{
				String key = (String)it.next();
				Object value = jsonObj.get(key);

				// path already carries any display name given to the parent, so a rename of a
				// top-level key changes every column beneath it.
				String pathKey = path+"_"+key;

				// The joined path is swapped for its display name when the map holds it.
				if (isrequestFromMashup && displayNamesMap.containsKey(pathKey))
					pathKey = displayNamesMap.get(pathKey);

				if(value == null) 
				{
					dataObject.put(pathKey, value);
					keylist.add(pathKey);
					continue;
				}

				if(value.getClass().getName().equals("org.json.simple.JSONObject"))
				{
					getObject((JSONObject)value, dataObject, tempdataObject, keylist, pathKey, dataTypeMap, displayNamesMap, dateFormatMap);
				}
				else if(value.getClass().getName().equals("org.json.simple.JSONArray"))
				{
					getAray((JSONArray)value, dataObject, tempdataObject, keylist, pathKey, dataTypeMap, displayNamesMap, dateFormatMap);
				}
				else 
				{
					try
					{
						DHDbUtil.validateData(pathKey);
						DHDbUtil.validateData(value .toString() );
					}
					catch(Exception e)
					{
						continue;
					}

					key = (displayNamesMap.get(pathKey)!=null) ? displayNamesMap.get(pathKey).toString() : pathKey;
					dataObject.put(pathKey,value .toString().trim() );
					keylist.add(pathKey);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.error("Error : "+ DHExceptionMessage.getExceptionMessage(e));
			throw new DataHandlerException(e,e.getMessage(),DataHandlerErrorCodes.OTHER);
		}
	}	
	/**
	 * Formats a Date in UTC as "yyyy-MM-dd HH:mm:ss". A value read with pattern "dd/MM/yyyy" in
	 * UTC comes out with time 00:00:00.
	 */
	public String ConvertDateToString(Object value)
	{
		logger.info("Enter Control to ConvertDateToString() of " + this.getClass().getName());
		SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcFormatter.format(value);
	}
}
