-- the sketches keep what the shapefile gives
SELECT count(*) FROM szkic_lin;
