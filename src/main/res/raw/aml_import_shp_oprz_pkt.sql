-- oprz_pkt from the shapefile oprz_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'oprz_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_oprz_pkt USING VirtualShape('${path}/oprz_pkt', 'UTF-8', 2180);
CREATE TABLE oprz_pkt AS SELECT * FROM temp.shp_oprz_pkt;
DROP TABLE temp.shp_oprz_pkt;
SELECT RecoverGeometryColumn('oprz_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('oprz_pkt', 'Geometry');
