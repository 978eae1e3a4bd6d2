-- The platform's global category choices, saved from the Cloud during Offline setup.
CREATE TABLE IF NOT EXISTS desktop.category_reference_data (
  id INTEGER PRIMARY KEY,
  categories_json CLOB NOT NULL,
  fetched_at TIMESTAMP WITH TIME ZONE NOT NULL
);
