-- ow_pkt from the shapefile ow_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'ow_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_ow_pkt USING VirtualShape('${path}/ow_pkt', 'UTF-8', 2180);
CREATE TABLE ow_pkt AS SELECT * FROM temp.shp_ow_pkt;
DROP TABLE temp.shp_ow_pkt;
SELECT RecoverGeometryColumn('ow_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('ow_pkt', 'Geometry');
