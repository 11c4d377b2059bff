CREATE TABLE map_layer_tmp (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER NOT NULL, layer_id INTEGER NOT NULL,
  name VARCHAR, visible BOOLEAN DEFAULT 1, alterable BOOLEAN DEFAULT 1, order_key INTEGER DEFAULT 0, style_id INTEGER);
INSERT INTO map_layer_tmp (id, map_id, layer_id, name, visible, alterable, order_key, style_id)
  SELECT id, map_id, layer_id, name, visible, alterable, order_key, style_id FROM map_layer;
DROP TABLE map_layer;
ALTER TABLE map_layer_tmp RENAME TO map_layer;
