-- Checkout extras: referral codes, loyalty rewards and delivery services.
CREATE TABLE IF NOT EXISTS desktop.order_checkout_extras (
  order_id BIGINT PRIMARY KEY,
  referral_code VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS account.loyalty_redemption_rules (
  id BIGINT PRIMARY KEY,
  app_id VARCHAR(255),
  business_code VARCHAR(255),
  status VARCHAR(16),
  reward_type VARCHAR(16),
  reward DECIMAL(19,2),
  reward_threshold DECIMAL(19,2),
  point_threshold INTEGER,
  redemption_freq VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS account.loyalty_reward_history (
  id BIGINT PRIMARY KEY,
  business_code VARCHAR(255),
  customer_id BIGINT,
  order_ref VARCHAR(255),
  channel_id BIGINT,
  status VARCHAR(16),
  points_deducted INTEGER,
  discount_awarded DECIMAL(19,2),
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS account.shipping_services (
  id BIGINT PRIMARY KEY,
  app_id VARCHAR(255),
  owner_business_code VARCHAR(255),
  name VARCHAR(255),
  info VARCHAR(1000),
  logo_key VARCHAR(1000),
  base_url VARCHAR(1000),
  allows_pod BOOLEAN,
  active BOOLEAN,
  is_deleted VARCHAR(1)
);

CREATE TABLE IF NOT EXISTS account.custom_shipping_config (
  id BIGINT PRIMARY KEY,
  app_id VARCHAR(255),
  business_code VARCHAR(255),
  service_id BIGINT NOT NULL,
  title VARCHAR(255),
  coverage VARCHAR(64),
  country_code VARCHAR(8),
  region_code VARCHAR(64),
  area_code VARCHAR(64),
  active BOOLEAN,
  free_shipping BOOLEAN,
  allows_pod BOOLEAN,
  base_cost DECIMAL(19,2),
  cost_metric VARCHAR(16),
  cost_per_metric DECIMAL(19,2),
  handling_cost DECIMAL(19,2),
  handling_cost_metric VARCHAR(16),
  duration_min INTEGER,
  duration_max INTEGER,
  duration_metric VARCHAR(16)
);

ALTER TABLE marketplace.orders ADD COLUMN IF NOT EXISTS redemption_id BIGINT;
ALTER TABLE marketplace.orders ADD COLUMN IF NOT EXISTS reward_json CLOB;
