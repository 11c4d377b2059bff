INSERT INTO wms_servers (name, url, online_resource, version, crs_to_query, img_format, read_only)
  VALUES ('Usługa przeglądania (WMS) cieniowania NMT w siatce 1m x 1m', 'http://127.0.0.1:8642/wms/nmt', 'http://127.0.0.1:8642/wms/nmt', '1.3.0', '2180', 'image/png', 1);
INSERT INTO wms_server_layers (wms_server_id, name, title, min_x, min_y, max_x, max_y)
  VALUES ((SELECT MAX(id) FROM wms_servers), 'Cieniowanie', 'Cieniowanie NMT', 144000, 129000, 877000, 786000);
INSERT INTO wms_server_layer_bounding_box (wms_server_layers_id, crs, min_x, min_y, max_x, max_y)
  VALUES ((SELECT MAX(id) FROM wms_server_layers), 2180, 144000, 129000, 877000, 786000);
