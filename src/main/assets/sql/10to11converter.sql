CREATE TABLE IF NOT EXISTS layer_sync_dates (table_name TEXT PRIMARY KEY, sync_date INTEGER);
