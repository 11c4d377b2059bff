-- syt_pkt from the shapefile syt_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'syt_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_syt_pkt USING VirtualShape('${path}/syt_pkt', 'UTF-8', 2180);
CREATE TABLE syt_pkt AS SELECT * FROM temp.shp_syt_pkt;
DROP TABLE temp.shp_syt_pkt;
SELECT RecoverGeometryColumn('syt_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('syt_pkt', 'Geometry');
