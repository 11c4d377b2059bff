-- uzbr_lin from the shapefile uzbr_lin.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'uzbr_lin', 1);
CREATE VIRTUAL TABLE temp.shp_uzbr_lin USING VirtualShape('${path}/uzbr_lin', 'UTF-8', 2180);
CREATE TABLE uzbr_lin AS SELECT * FROM temp.shp_uzbr_lin;
DROP TABLE temp.shp_uzbr_lin;
UPDATE uzbr_lin SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('uzbr_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('uzbr_lin', 'Geometry');
