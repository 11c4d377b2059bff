-- od_pkt from the shapefile od_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'od_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_od_pkt USING VirtualShape('${path}/od_pkt', 'UTF-8', 2180);
CREATE TABLE od_pkt AS SELECT * FROM temp.shp_od_pkt;
DROP TABLE temp.shp_od_pkt;
SELECT RecoverGeometryColumn('od_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('od_pkt', 'Geometry');
