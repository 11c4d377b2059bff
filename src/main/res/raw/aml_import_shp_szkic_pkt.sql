-- szkic_pkt from the shapefile szkic_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'szkic_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_szkic_pkt USING VirtualShape('${path}/szkic_pkt', 'UTF-8', 2180);
CREATE TABLE szkic_pkt AS SELECT * FROM temp.shp_szkic_pkt;
DROP TABLE temp.shp_szkic_pkt;
SELECT RecoverGeometryColumn('szkic_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('szkic_pkt', 'Geometry');
