-- os_p_pkt from the shapefile os_p_pkt.shp of the folder, in PL-1992
SELECT DropTable(NULL, 'os_p_pkt', 1);
CREATE VIRTUAL TABLE temp.shp_os_p_pkt USING VirtualShape('${path}/os_p_pkt', 'UTF-8', 2180);
CREATE TABLE os_p_pkt AS SELECT * FROM temp.shp_os_p_pkt;
DROP TABLE temp.shp_os_p_pkt;
SELECT RecoverGeometryColumn('os_p_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('os_p_pkt', 'Geometry');
