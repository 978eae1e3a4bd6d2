-- Receiving bank accounts for checkout, and the dining tables and sessions of service staff.
CREATE TABLE IF NOT EXISTS marketplace.banks (
  bank_code VARCHAR(64) PRIMARY KEY,
  bank_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS marketplace.store_bank_accounts (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  bank_code VARCHAR(64),
  account_no VARCHAR(64),
  account_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS desktop.dining_tables (
  store_id BIGINT NOT NULL,
  id BIGINT NOT NULL,
  table_no VARCHAR(64) NOT NULL,
  name VARCHAR(255),
  seat_capacity INTEGER NOT NULL,
  location_name VARCHAR(255),
  status VARCHAR(16) NOT NULL,
  PRIMARY KEY (store_id, id)
);

CREATE TABLE IF NOT EXISTS desktop.dining_sessions (
  id VARCHAR(36) PRIMARY KEY,
  store_id BIGINT NOT NULL,
  table_id BIGINT NOT NULL,
  staff_id BIGINT NOT NULL,
  status VARCHAR(16) NOT NULL,
  start_time TIMESTAMP WITH TIME ZONE NOT NULL,
  note VARCHAR(1000)
);

ALTER TABLE marketplace.orders ADD COLUMN IF NOT EXISTS is_dine_in BOOLEAN;
ALTER TABLE marketplace.orders ADD COLUMN IF NOT EXISTS dining_session_id VARCHAR(36);
ALTER TABLE marketplace.orders ADD COLUMN IF NOT EXISTS table_no VARCHAR(64);
