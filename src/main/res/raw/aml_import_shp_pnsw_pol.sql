-- pnsw_pol from the shapefile pnsw_pol.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'pnsw_pol', 1);
CREATE VIRTUAL TABLE temp.shp_pnsw_pol USING VirtualShape('${path}/pnsw_pol', 'UTF-8', 2180);
CREATE TABLE pnsw_pol AS SELECT * FROM temp.shp_pnsw_pol;
DROP TABLE temp.shp_pnsw_pol;
UPDATE pnsw_pol SET Geometry = CastToMulti(Geometry);
SELECT RecoverGeometryColumn('pnsw_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('pnsw_pol', 'Geometry');
