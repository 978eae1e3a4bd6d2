-- Image bytes are stored once per digest; entries point at their raw, medium and thumbnail blobs.
CREATE TABLE business.media_blobs (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  origin_id BINARY(16) NOT NULL UNIQUE,
  digest CHAR(64) NOT NULL UNIQUE,
  byte_count BIGINT NOT NULL,
  mime VARCHAR(100) NOT NULL,
  width INT NOT NULL,
  height INT NOT NULL,
  created_at BIGINT NOT NULL,
  content LONGBLOB NOT NULL
) ENGINE=InnoDB;

CREATE TABLE business.media_entries (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  origin_id BINARY(16) NOT NULL UNIQUE,
  media_key VARCHAR(100) NOT NULL,
  source_entry_id BIGINT NULL,
  entity VARCHAR(40) NOT NULL,
  entity_id VARCHAR(40) NOT NULL,
  purpose VARCHAR(40) NOT NULL,
  file_name VARCHAR(255) NOT NULL,
  ext VARCHAR(10) NOT NULL,
  tags VARCHAR(1000) NOT NULL DEFAULT '',
  raw_blob_id BIGINT NULL,
  medium_blob_id BIGINT NULL,
  thumbnail_blob_id BIGINT NULL,
  uploaded_by_id BIGINT NOT NULL,
  created_at BIGINT NOT NULL,
  updated_at BIGINT NOT NULL,
  status VARCHAR(20) NOT NULL,
  revision BIGINT NOT NULL DEFAULT 1,
  deleted_by_id BIGINT NULL,
  deleted_at BIGINT NULL,
  KEY media_entries_entity (store_id, entity, entity_id)
) ENGINE=InnoDB;

CREATE TABLE business.media_uploads (
  media_id BIGINT NOT NULL PRIMARY KEY,
  actor_id BIGINT NOT NULL,
  session_hash CHAR(64) NOT NULL,
  capability_hash CHAR(64) NOT NULL,
  peer_hash CHAR(64) NOT NULL,
  expires_at BIGINT NOT NULL,
  expected_bytes BIGINT NOT NULL,
  expected_width INT NOT NULL,
  expected_height INT NOT NULL,
  mime VARCHAR(100) NOT NULL,
  reserved_bytes BIGINT NOT NULL
) ENGINE=InnoDB
