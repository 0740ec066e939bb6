-- Metadata tables of the platform stand-in; the settings' database URL runs this script.
CREATE TABLE IF NOT EXISTS data_entity(type_name VARCHAR PRIMARY KEY, offsetvalue VARCHAR);
-- A workspace table (indexname) fed from the data hub table source_index.
CREATE TABLE IF NOT EXISTS workspace_entity(source_index VARCHAR, indexname VARCHAR);
CREATE TABLE IF NOT EXISTS reserved_words(word VARCHAR PRIMARY KEY);
MERGE INTO reserved_words KEY(word) VALUES ('select'), ('from'), ('where'), ('table'), ('order'), ('group'),
	('by'), ('insert'), ('update'), ('delete'), ('join'), ('union'), ('having'), ('limit');
CREATE TABLE IF NOT EXISTS data_sync_history(data_entity_id VARCHAR, index_name VARCHAR, report_type VARCHAR,
	start_time TIMESTAMP, end_time TIMESTAMP, row_count INT, user_info VARCHAR, sync_type VARCHAR, sync_query VARCHAR,
	sync_data_types VARCHAR, sync_columns VARCHAR, last_executed VARCHAR);
