-- syt_pol from the shapefile syt_pol.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'syt_pol', 1);
CREATE VIRTUAL TABLE temp.shp_syt_pol USING VirtualShape('${path}/syt_pol', 'UTF-8', 2180);
CREATE TABLE syt_pol AS SELECT * FROM temp.shp_syt_pol;
DROP TABLE temp.shp_syt_pol;
UPDATE syt_pol SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('syt_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('syt_pol', 'Geometry');
