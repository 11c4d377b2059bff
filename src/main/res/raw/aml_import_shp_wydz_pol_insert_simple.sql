-- every subarea of the map gets its row of descriptions
CREATE TABLE IF NOT EXISTS wydz_pol_t (adr_les TEXT);
INSERT INTO wydz_pol_t (adr_les) SELECT adr_les FROM wydz_pol WHERE adr_les NOT IN (SELECT adr_les FROM wydz_pol_t);
