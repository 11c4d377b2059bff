CREATE TABLE IF NOT EXISTS survey_meta (guid TEXT PRIMARY KEY, vector_idx INTEGER, survey_method TEXT, height_amsl REAL,
  height_geoid REAL, x_project REAL, y_project REAL, longitude REAL, latitude REAL, pdop REAL, hrms REAL, vrms REAL,
  fixed_sats INTEGER, gps_status INTEGER);
