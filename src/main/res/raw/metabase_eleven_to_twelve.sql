CREATE TABLE wms_servers_dg_tmp (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, abstract VARCHAR,
  attribution VARCHAR, url VARCHAR NOT NULL, online_resource VARCHAR, version VARCHAR NOT NULL, crs_to_query VARCHAR,
  img_format VARCHAR DEFAULT 'image/png' NOT NULL, read_only boolean DEFAULT TRUE, axis_revert boolean DEFAULT FALSE,
  use_online_resource boolean DEFAULT FALSE, basic_auth_user VARCHAR, basic_auth_password VARCHAR, time_parameter VARCHAR);
INSERT INTO wms_servers_dg_tmp (id, name, abstract, attribution, url, online_resource, version, crs_to_query, img_format, read_only, axis_revert, use_online_resource)
  SELECT id, name, abstract, attribution, url, url, version, crs_to_query, img_format, 'FALSE', 'FALSE', 'FALSE' FROM wms_servers;
DROP TABLE wms_servers;
ALTER TABLE wms_servers_dg_tmp RENAME TO wms_servers;
CREATE TABLE geo_package (id INTEGER PRIMARY KEY AUTOINCREMENT, db_name VARCHAR NOT NULL UNIQUE);
CREATE TABLE layer_raster_geo_package (crs INTEGER NOT NULL, data_table_name VARCHAR NOT NULL, data_extent VARCHAR NOT NULL,
  id INTEGER PRIMARY KEY AUTOINCREMENT, db_id INTEGER NOT NULL);
ALTER TABLE wms_server_layers ADD style VARCHAR;
ALTER TABLE wms_server_layers ADD max_x DOUBLE PRECISION;
ALTER TABLE wms_server_layers ADD min_x DOUBLE PRECISION;
ALTER TABLE wms_server_layers ADD max_y DOUBLE PRECISION;
ALTER TABLE wms_server_layers ADD min_y DOUBLE PRECISION;
ALTER TABLE layer_wms ADD style_list VARCHAR;
