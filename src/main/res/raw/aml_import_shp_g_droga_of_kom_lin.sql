-- the roads (g_droga) from the communication lines when the folder has no road layer
SELECT DropTable(NULL, 'g_droga', 1);
CREATE TABLE g_droga AS SELECT * FROM kom_lin;
SELECT RecoverGeometryColumn('g_droga', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('g_droga', 'Geometry');
