CREATE TABLE IF NOT EXISTS datums (epsg INTEGER PRIMARY KEY, abbr_name TEXT NOT NULL, name TEXT, ellps TEXT);
CREATE TABLE IF NOT EXISTS transf_params (id INTEGER PRIMARY KEY AUTOINCREMENT, from_epsg INTEGER NOT NULL, to_epsg INTEGER NOT NULL,
  dx REAL, dy REAL, dz REAL, rx REAL, ry REAL, rz REAL, ds REAL);
CREATE TABLE IF NOT EXISTS crs_datums (crs_epsg INTEGER PRIMARY KEY, datum_epsg INTEGER NOT NULL);
INSERT OR REPLACE INTO datums (epsg, abbr_name, name, ellps) VALUES (6326, 'WGS84', 'World Geodetic System 1984', 'WGS84');
INSERT OR REPLACE INTO datums (epsg, abbr_name, name, ellps) VALUES (6258, 'ETRS89', 'European Terrestrial Reference System 1989', 'GRS80');
INSERT OR REPLACE INTO datums (epsg, abbr_name, name, ellps) VALUES (6179, 'Pulkovo42/58', 'Pulkovo 1942(58)', 'krass');
INSERT OR REPLACE INTO datums (epsg, abbr_name, name, ellps) VALUES (6314, 'DHDN', 'Deutsches Hauptdreiecksnetz', 'bessel');
INSERT INTO transf_params (from_epsg, to_epsg, dx, dy, dz, rx, ry, rz, ds) VALUES (6326, 6258, 0, 0, 0, 0, 0, 0, 0);
INSERT INTO transf_params (from_epsg, to_epsg, dx, dy, dz, rx, ry, rz, ds) VALUES (6179, 6258, 33.4, -146.6, -76.3, -0.359, -0.053, 0.844, -0.84);
INSERT OR REPLACE INTO crs_datums (crs_epsg, datum_epsg) VALUES (4326, 6326);
INSERT OR REPLACE INTO crs_datums (crs_epsg, datum_epsg) VALUES (3857, 6326);
INSERT OR REPLACE INTO crs_datums (crs_epsg, datum_epsg) VALUES (2180, 6258);
INSERT OR REPLACE INTO crs_datums (crs_epsg, datum_epsg) VALUES (2176, 6258);
INSERT OR REPLACE INTO crs_datums (crs_epsg, datum_epsg) VALUES (2177, 6258);
INSERT OR REPLACE INTO crs_datums (crs_epsg, datum_epsg) VALUES (2178, 6258);
INSERT OR REPLACE INTO crs_datums (crs_epsg, datum_epsg) VALUES (2179, 6258);
