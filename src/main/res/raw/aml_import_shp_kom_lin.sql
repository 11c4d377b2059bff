-- kom_lin from the shapefile kom_lin.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'kom_lin', 1);
CREATE VIRTUAL TABLE temp.shp_kom_lin USING VirtualShape('${path}/kom_lin', 'UTF-8', 2180);
CREATE TABLE kom_lin AS SELECT * FROM temp.shp_kom_lin;
DROP TABLE temp.shp_kom_lin;
UPDATE kom_lin SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('kom_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('kom_lin', 'Geometry');
