-- szkic_pol from the shapefile szkic_pol.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'szkic_pol', 1);
CREATE VIRTUAL TABLE temp.shp_szkic_pol USING VirtualShape('${path}/szkic_pol', 'UTF-8', 2180);
CREATE TABLE szkic_pol AS SELECT * FROM temp.shp_szkic_pol;
DROP TABLE temp.shp_szkic_pol;
UPDATE szkic_pol SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('szkic_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('szkic_pol', 'Geometry');
