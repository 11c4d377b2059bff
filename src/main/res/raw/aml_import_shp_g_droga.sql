-- g_droga from the shapefile g_droga.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'g_droga', 1);
CREATE VIRTUAL TABLE temp.shp_g_droga USING VirtualShape('${path}/g_droga', 'UTF-8', 2180);
CREATE TABLE g_droga AS SELECT * FROM temp.shp_g_droga;
DROP TABLE temp.shp_g_droga;
UPDATE g_droga SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('g_droga', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('g_droga', 'Geometry');
