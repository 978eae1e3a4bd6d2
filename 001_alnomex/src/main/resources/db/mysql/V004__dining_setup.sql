-- Dining areas, their tables and the sessions served at them. server_id names the service staff
-- profile, a customer record.
CREATE TABLE business.dining_locations (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  name VARCHAR(190) NOT NULL,
  status VARCHAR(20) NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB;

CREATE TABLE business.restaurant_tables (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  name VARCHAR(190) NOT NULL,
  table_no VARCHAR(40) NOT NULL,
  seat_capacity INT NOT NULL,
  max_additional_seats INT NOT NULL,
  status VARCHAR(20) NOT NULL,
  location_id BIGINT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB;

CREATE TABLE business.dining_sessions (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  table_id BIGINT NOT NULL,
  note TEXT NULL,
  start_time DATETIME(3) NOT NULL,
  end_time DATETIME(3) NULL,
  status VARCHAR(20) NOT NULL,
  customer_id BIGINT NULL,
  customer_json MEDIUMTEXT NULL,
  server_id BIGINT NOT NULL,
  server_json MEDIUMTEXT NULL,
  staff_id BIGINT NULL,
  staff_json MEDIUMTEXT NULL,
  closed_staff_id BIGINT NULL,
  closed_staff_json MEDIUMTEXT NULL,
  cancel_reason TEXT NULL,
  cancel_staff_json MEDIUMTEXT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  KEY dining_sessions_table (table_id, status)
) ENGINE=InnoDB
