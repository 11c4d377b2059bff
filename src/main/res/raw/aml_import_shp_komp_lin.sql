-- komp_lin from the shapefile komp_lin.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'komp_lin', 1);
CREATE VIRTUAL TABLE temp.shp_komp_lin USING VirtualShape('${path}/komp_lin', 'UTF-8', 2180);
CREATE TABLE komp_lin AS SELECT * FROM temp.shp_komp_lin;
DROP TABLE temp.shp_komp_lin;
UPDATE komp_lin SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('komp_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('komp_lin', 'Geometry');
