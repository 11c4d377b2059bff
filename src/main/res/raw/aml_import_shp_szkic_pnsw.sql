-- szkic_pnsw from the shapefile szkic_pnsw.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'szkic_pnsw', 1);
CREATE VIRTUAL TABLE temp.shp_szkic_pnsw USING VirtualShape('${path}/szkic_pnsw', 'UTF-8', 2180);
CREATE TABLE szkic_pnsw AS SELECT * FROM temp.shp_szkic_pnsw;
DROP TABLE temp.shp_szkic_pnsw;
UPDATE szkic_pnsw SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('szkic_pnsw', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('szkic_pnsw', 'Geometry');
