-- les_pol from the shapefile les_pol.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'les_pol', 1);
CREATE VIRTUAL TABLE temp.shp_les_pol USING VirtualShape('${path}/les_pol', 'UTF-8', 2180);
CREATE TABLE les_pol AS SELECT * FROM temp.shp_les_pol;
DROP TABLE temp.shp_les_pol;
UPDATE les_pol SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('les_pol', 'Geometry');
