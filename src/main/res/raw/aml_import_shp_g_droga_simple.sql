-- every road of the map gets its row of descriptions
CREATE TABLE IF NOT EXISTS g_droga_t (road_id INTEGER);
INSERT INTO g_droga_t (road_id) SELECT rowid FROM g_droga WHERE rowid NOT IN (SELECT road_id FROM g_droga_t);
