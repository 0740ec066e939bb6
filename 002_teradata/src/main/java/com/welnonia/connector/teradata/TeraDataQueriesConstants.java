package com.welnonia.connector.teradata;

/**
 * Queries used to list the objects of a Teradata database.
 *
 */
public class TeraDataQueriesConstants {
	
	/*
	 * Query to obtain the list of tables that are in Teradata database.
	 */
	public static final String TABLES_LIST_TERADATA = "SELECT  DatabaseName,  TableName, CreateTimeStamp, "
			+ "LastAlterTimeStamp\tFROM    DBC.Tables WHERE   TableKind = 'T' and "
			+ "    DatabaseName = '@TableName' ORDER BY   TableName ";
	
	/*
	 * Query to obtain the list of views that are in Teradata database.
	 */
	public static final String VIEWS_LIST_TERADATA = "SELECT  DatabaseName,  TableName, CreateTimeStamp, "
			+ "LastAlterTimeStamp\tFROM    DBC.Tables WHERE   TableKind = 'V' and "
			+ "    DatabaseName = '@TableName' ORDER BY   TableName ";
	
	/*
	 * Query to obtain the list of stored procedures that are in Teradata database.
	 */
	public static final String PROCEDURES_LIST_TERADATA = "SELECT  DatabaseName,  TableName, CreateTimeStamp, "
			+ "LastAlterTimeStamp\tFROM    DBC.Tables WHERE   TableKind = 'P' and "
			+ "    DatabaseName = '@TableName' ORDER BY   TableName ";
	

}
