-- every subarea of the map gets its row of descriptions, with the site type and species the map gives
INSERT INTO wydz_pol_t (adr_les, map_tsl, map_spec) SELECT adr_les, tsl, gat FROM wydz_pol WHERE adr_les NOT IN (SELECT adr_les FROM wydz_pol_t);
