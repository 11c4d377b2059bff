-- low_pkt from the shapefile low_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'low_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_low_pkt USING VirtualShape('${path}/low_pkt', 'UTF-8', 2180);
CREATE TABLE low_pkt AS SELECT * FROM temp.shp_low_pkt;
DROP TABLE temp.shp_low_pkt;
SELECT RecoverGeometryColumn('low_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('low_pkt', 'Geometry');
