-- szkic_lin from the shapefile szkic_lin.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'szkic_lin', 1);
CREATE VIRTUAL TABLE temp.shp_szkic_lin USING VirtualShape('${path}/szkic_lin', 'UTF-8', 2180);
CREATE TABLE szkic_lin AS SELECT * FROM temp.shp_szkic_lin;
DROP TABLE temp.shp_szkic_lin;
UPDATE szkic_lin SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('szkic_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('szkic_lin', 'Geometry');
