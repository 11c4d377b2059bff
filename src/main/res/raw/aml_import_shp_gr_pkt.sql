-- gr_pkt from the shapefile gr_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'gr_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_gr_pkt USING VirtualShape('${path}/gr_pkt', 'UTF-8', 2180);
CREATE TABLE gr_pkt AS SELECT * FROM temp.shp_gr_pkt;
DROP TABLE temp.shp_gr_pkt;
SELECT RecoverGeometryColumn('gr_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('gr_pkt', 'Geometry');
