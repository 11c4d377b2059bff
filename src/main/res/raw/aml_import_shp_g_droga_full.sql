-- every road of the map gets its row of descriptions, its kilometrage starting at 0
INSERT INTO g_droga_t (road_id, km_od) SELECT rowid, 0 FROM g_droga WHERE rowid NOT IN (SELECT road_id FROM g_droga_t);
