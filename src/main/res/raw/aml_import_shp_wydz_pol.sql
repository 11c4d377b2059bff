-- wydz_pol from the shapefile wydz_pol.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'wydz_pol', 1);
CREATE VIRTUAL TABLE temp.shp_wydz_pol USING VirtualShape('${path}/wydz_pol', 'UTF-8', 2180);
CREATE TABLE wydz_pol AS SELECT * FROM temp.shp_wydz_pol;
DROP TABLE temp.shp_wydz_pol;
UPDATE wydz_pol SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry');
