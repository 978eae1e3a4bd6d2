-- How the store is run (Cloud or Standalone) and how far its Standalone setup has come.
ALTER TABLE marketplace.stores ADD COLUMN IF NOT EXISTS operating_model VARCHAR(32);
ALTER TABLE marketplace.stores ADD COLUMN IF NOT EXISTS standalone_setup_status VARCHAR(32);
