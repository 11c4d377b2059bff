-- ppoz_pkt from the shapefile ppoz_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'ppoz_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_ppoz_pkt USING VirtualShape('${path}/ppoz_pkt', 'UTF-8', 2180);
CREATE TABLE ppoz_pkt AS SELECT * FROM temp.shp_ppoz_pkt;
DROP TABLE temp.shp_ppoz_pkt;
SELECT RecoverGeometryColumn('ppoz_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('ppoz_pkt', 'Geometry');
