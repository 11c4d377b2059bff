INSERT INTO default_style (name, sld_xml) VALUES ('default_wms', ?);
