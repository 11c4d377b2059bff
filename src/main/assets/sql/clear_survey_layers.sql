DELETE FROM survey_meta;
DELETE FROM multimedia;
DELETE FROM layer_sync_dates;
