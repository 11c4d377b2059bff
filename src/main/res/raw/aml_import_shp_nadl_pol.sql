-- nadl_pol from the shapefile nadl_pol.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'nadl_pol', 1);
CREATE VIRTUAL TABLE temp.shp_nadl_pol USING VirtualShape('${path}/nadl_pol', 'UTF-8', 2180);
CREATE TABLE nadl_pol AS SELECT * FROM temp.shp_nadl_pol;
DROP TABLE temp.shp_nadl_pol;
UPDATE nadl_pol SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('nadl_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('nadl_pol', 'Geometry');
