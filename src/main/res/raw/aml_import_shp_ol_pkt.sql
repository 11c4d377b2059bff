-- ol_pkt from the shapefile ol_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'ol_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_ol_pkt USING VirtualShape('${path}/ol_pkt', 'UTF-8', 2180);
CREATE TABLE ol_pkt AS SELECT * FROM temp.shp_ol_pkt;
DROP TABLE temp.shp_ol_pkt;
SELECT RecoverGeometryColumn('ol_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('ol_pkt', 'Geometry');
