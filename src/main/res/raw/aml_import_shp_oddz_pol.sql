-- oddz_pol from the shapefile oddz_pol.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'oddz_pol', 1);
CREATE VIRTUAL TABLE temp.shp_oddz_pol USING VirtualShape('${path}/oddz_pol', 'UTF-8', 2180);
CREATE TABLE oddz_pol AS SELECT * FROM temp.shp_oddz_pol;
DROP TABLE temp.shp_oddz_pol;
UPDATE oddz_pol SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('oddz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('oddz_pol', 'Geometry');
