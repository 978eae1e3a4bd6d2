-- Printers that workstations of this store share, with the public key that signs their jobs.
CREATE TABLE business.store_printers (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  store_id BIGINT NOT NULL,
  host_id VARCHAR(128) NOT NULL,
  profile_id VARCHAR(128) NOT NULL,
  purpose VARCHAR(40) NOT NULL,
  name VARCHAR(120) NOT NULL,
  local_url VARCHAR(255) NULL,
  network_url VARCHAR(255) NULL,
  public_key TEXT NOT NULL,
  key_id VARCHAR(128) NOT NULL,
  enabled BOOLEAN NOT NULL DEFAULT TRUE,
  key_created_at DATETIME(3) NOT NULL,
  last_seen_at DATETIME(3) NOT NULL,
  created_at DATETIME(3) NOT NULL,
  updated_at DATETIME(3) NOT NULL,
  version BIGINT NOT NULL DEFAULT 1,
  revision BIGINT NOT NULL DEFAULT 1,
  UNIQUE KEY store_printers_identity (store_id, host_id, profile_id, purpose)
) ENGINE=InnoDB
