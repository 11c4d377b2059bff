-- the sketches keep only the subareas that the SILP data knows
DELETE FROM szkic_lin WHERE adr_les NOT IN (SELECT adr_les FROM SILP_DB.f_arodes);
