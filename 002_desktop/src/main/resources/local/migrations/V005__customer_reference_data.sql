-- Countries, regions and local areas for customer addresses. Their rows come with the store's
-- download, like every other account table, which must be empty before the download.
CREATE TABLE IF NOT EXISTS account.countries (
  code VARCHAR(8) PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS account.country_regions (
  code VARCHAR(64) PRIMARY KEY,
  country_code VARCHAR(8) NOT NULL,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS account.region_local_areas (
  code VARCHAR(64) PRIMARY KEY,
  region_code VARCHAR(64) NOT NULL,
  name VARCHAR(255) NOT NULL
);
