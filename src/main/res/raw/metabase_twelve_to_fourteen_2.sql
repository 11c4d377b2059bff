UPDATE wms_servers SET version = '1.3.0', crs_to_query = '2180'
  WHERE name = 'Usługa przeglądania (WMS) cieniowania NMT w siatce 1m x 1m';
