-- Business schema of one local store host. Every table lives in the business database; ids are
-- BIGINT, origin and server identities are 16-byte UUIDs, times are epoch milliseconds and JSON
-- documents are text.
CREATE DATABASE business CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE business.schema_version (
  id INT NOT NULL PRIMARY KEY,
  checksum CHAR(64) NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.schema_migrations (
  version INT NOT NULL PRIMARY KEY,
  checksum CHAR(64) NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.host (
  id TINYINT NOT NULL PRIMARY KEY,
  server_id BINARY(16) NOT NULL,
  store_id BIGINT NOT NULL,
  profile MEDIUMTEXT NOT NULL,
  signing_key BINARY(32) NOT NULL,
  created_at BIGINT NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.host_setup (
  id TINYINT NOT NULL PRIMARY KEY,
  operation_id BINARY(16) NOT NULL,
  owner_cloud_id BIGINT NOT NULL,
  owner_local_id BIGINT NOT NULL,
  issued_at BIGINT NOT NULL,
  expires_at BIGINT NOT NULL,
  last_observed_at BIGINT NOT NULL,
  state VARCHAR(20) NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.operators (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  email VARCHAR(254) NOT NULL UNIQUE,
  first_name VARCHAR(120) NOT NULL,
  last_name VARCHAR(120) NOT NULL,
  phone VARCHAR(50) NOT NULL,
  cloud_account_id BIGINT NULL,
  role VARCHAR(40) NOT NULL,
  salt VARCHAR(64) NOT NULL,
  password_hash VARCHAR(128) NOT NULL,
  iterations INT NOT NULL,
  active BOOLEAN NOT NULL DEFAULT TRUE
) ENGINE=InnoDB;

CREATE TABLE business.categories (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  created_at BIGINT NULL,
  updated_at BIGINT NULL
) ENGINE=InnoDB;

CREATE TABLE business.warehouses (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.product_types (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  code VARCHAR(100) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.product_references (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  kind VARCHAR(40) NOT NULL,
  document MEDIUMTEXT NOT NULL,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  KEY product_references_kind (kind)
) ENGINE=InnoDB;

CREATE TABLE business.products (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL,
  price DECIMAL(19,4) NOT NULL DEFAULT 0,
  quantity BIGINT NOT NULL DEFAULT 0,
  track_quantity BOOLEAN NOT NULL DEFAULT FALSE,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  created_at BIGINT NULL,
  updated_at BIGINT NULL
) ENGINE=InnoDB;

CREATE TABLE business.product_children (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  parent_id BIGINT NULL,
  kind VARCHAR(40) NOT NULL,
  name_key VARCHAR(255) NULL,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL,
  quantity BIGINT NOT NULL DEFAULT 0,
  price DECIMAL(19,4) NULL,
  track_quantity BOOLEAN NOT NULL DEFAULT FALSE,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  KEY product_children_product (product_id, kind)
) ENGINE=InnoDB;

CREATE TABLE business.product_stock_history (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  product_id BIGINT NOT NULL,
  combination_id BIGINT NULL,
  actor_id BIGINT NOT NULL,
  previous_quantity BIGINT NOT NULL,
  quantity BIGINT NOT NULL,
  reason VARCHAR(120) NOT NULL,
  snapshot MEDIUMTEXT NOT NULL,
  created_at BIGINT NOT NULL,
  KEY product_stock_history_product (product_id)
) ENGINE=InnoDB;

CREATE TABLE business.customers (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL,
  guest BOOLEAN NOT NULL DEFAULT FALSE,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  created_at BIGINT NULL,
  updated_at BIGINT NULL
) ENGINE=InnoDB;

CREATE TABLE business.customer_groups (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  created_at BIGINT NULL,
  updated_at BIGINT NULL
) ENGINE=InnoDB;

CREATE TABLE business.customer_group_members (
  group_id BIGINT NOT NULL,
  customer_id BIGINT NOT NULL,
  PRIMARY KEY (group_id, customer_id),
  KEY customer_group_members_customer (customer_id)
) ENGINE=InnoDB;

CREATE TABLE business.customer_addresses (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  customer_id BIGINT NOT NULL,
  document MEDIUMTEXT NOT NULL,
  is_default BOOLEAN NOT NULL DEFAULT FALSE,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  KEY customer_addresses_customer (customer_id)
) ENGINE=InnoDB;

CREATE TABLE business.discounts (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  created_at BIGINT NULL,
  updated_at BIGINT NULL
) ENGINE=InnoDB;

CREATE TABLE business.receiving_banks (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  bank_code VARCHAR(40) NOT NULL,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  KEY receiving_banks_code (bank_code)
) ENGINE=InnoDB;

CREATE TABLE business.bank_accounts (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB;

CREATE TABLE business.customer_credit_qualifications (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  customer_id BIGINT NOT NULL,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  KEY customer_credit_qualifications_customer (customer_id)
) ENGINE=InnoDB;

CREATE TABLE business.receipt_config (
  id BIGINT NOT NULL PRIMARY KEY,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1
) ENGINE=InnoDB;

CREATE TABLE business.registers (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  actor_id BIGINT NOT NULL,
  opening_date BIGINT NOT NULL,
  opening_float DECIMAL(19,4) NOT NULL,
  opening_note TEXT NULL,
  status VARCHAR(20) NOT NULL,
  closing_date BIGINT NULL,
  closing_note TEXT NULL,
  close_snapshot MEDIUMTEXT NULL,
  currency_code VARCHAR(3) NULL,
  reconciliation_status VARCHAR(40) NULL,
  last_reconciled_at BIGINT NULL,
  outlet_id BIGINT NULL,
  station_id BIGINT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  KEY registers_actor (actor_id, status)
) ENGINE=InnoDB;

CREATE TABLE business.register_summaries (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  register_id BIGINT NOT NULL,
  payment_mode VARCHAR(80) NOT NULL,
  document MEDIUMTEXT NOT NULL,
  KEY register_summaries_register (register_id)
) ENGINE=InnoDB;

CREATE TABLE business.register_reconciliations (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  register_id BIGINT NOT NULL,
  actor_id BIGINT NOT NULL,
  created_at BIGINT NOT NULL,
  document MEDIUMTEXT NOT NULL,
  KEY register_reconciliations_register (register_id)
) ENGINE=InnoDB;

CREATE TABLE business.orders (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  actor_id BIGINT NOT NULL,
  register_id BIGINT NOT NULL,
  order_date BIGINT NOT NULL,
  document MEDIUMTEXT NOT NULL,
  subtotal DECIMAL(19,4) NOT NULL,
  vat DECIMAL(19,4) NOT NULL,
  discount DECIMAL(19,4) NOT NULL,
  total DECIMAL(19,4) NOT NULL,
  total_paid DECIMAL(19,4) NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  KEY orders_register (register_id)
) ENGINE=InnoDB;

CREATE TABLE business.order_line_ledger (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  order_id BIGINT NOT NULL,
  ordinal INT NOT NULL,
  document MEDIUMTEXT NOT NULL,
  UNIQUE KEY order_line_ledger_line (order_id, ordinal)
) ENGINE=InnoDB;

CREATE TABLE business.order_return_records (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  order_id BIGINT NOT NULL,
  status VARCHAR(20) NOT NULL,
  request_snapshot MEDIUMTEXT NOT NULL,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  is_deleted BOOLEAN NOT NULL DEFAULT FALSE,
  KEY order_return_records_order (order_id)
) ENGINE=InnoDB;

CREATE TABLE business.order_return_items (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  return_id BIGINT NOT NULL,
  document MEDIUMTEXT NOT NULL,
  KEY order_return_items_return (return_id)
) ENGINE=InnoDB;

-- amount is the absolute value; refunds count negative in signed_amount.
CREATE TABLE business.manual_payments (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  order_id BIGINT NOT NULL,
  actor_id BIGINT NOT NULL,
  register_id BIGINT NOT NULL,
  amount DECIMAL(19,4) NOT NULL,
  entry_type VARCHAR(20) NOT NULL DEFAULT 'SALE',
  signed_amount DECIMAL(19,4) AS (CASE WHEN entry_type='REFUND' THEN -amount ELSE amount END) STORED,
  return_record_id BIGINT NULL,
  document MEDIUMTEXT NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  KEY manual_payments_order (order_id)
) ENGINE=InnoDB;

CREATE TABLE business.manual_payment_corrections (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  order_id BIGINT NOT NULL,
  manual_payment_id BIGINT NOT NULL,
  workflow_record_id BIGINT NULL,
  document MEDIUMTEXT NOT NULL,
  KEY manual_payment_corrections_order (order_id)
) ENGINE=InnoDB;

CREATE TABLE business.sessions (
  token_hash CHAR(64) NOT NULL PRIMARY KEY,
  actor_id BIGINT NOT NULL,
  scope VARCHAR(20) NOT NULL,
  store_id BIGINT NULL,
  expires_at BIGINT NOT NULL,
  revoked BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB;

CREATE TABLE business.login_attempts (
  email_hash CHAR(64) NOT NULL PRIMARY KEY,
  failures INT NOT NULL,
  blocked_until BIGINT NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.command_receipts (
  command_key VARCHAR(255) NOT NULL PRIMARY KEY,
  actor_id BIGINT NOT NULL,
  store_id BIGINT NOT NULL,
  command_kind VARCHAR(80) NOT NULL,
  fingerprint CHAR(64) NOT NULL,
  result MEDIUMTEXT NOT NULL,
  committed_at BIGINT NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.outbox (
  event_id BINARY(16) NOT NULL PRIMARY KEY,
  actor_id BIGINT NULL,
  store_id BIGINT NOT NULL,
  aggregate_kind VARCHAR(80) NOT NULL,
  aggregate_id BIGINT NOT NULL,
  aggregate_origin BINARY(16) NULL,
  revision BIGINT NOT NULL,
  payload MEDIUMTEXT NOT NULL,
  committed_at BIGINT NOT NULL
) ENGINE=InnoDB
