-- ciek_lin from the shapefile ciek_lin.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'ciek_lin', 1);
CREATE VIRTUAL TABLE temp.shp_ciek_lin USING VirtualShape('${path}/ciek_lin', 'UTF-8', 2180);
CREATE TABLE ciek_lin AS SELECT * FROM temp.shp_ciek_lin;
DROP TABLE temp.shp_ciek_lin;
UPDATE ciek_lin SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('ciek_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('ciek_lin', 'Geometry');
