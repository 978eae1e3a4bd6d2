-- The store's business records, in the account and marketplace schemas the Cloud uses. Local rows
-- take negative ids from desktop.entity_sequence; downloaded rows keep their Cloud ids.
CREATE SCHEMA IF NOT EXISTS account;
CREATE SCHEMA IF NOT EXISTS marketplace;

CREATE TABLE IF NOT EXISTS account.users (
  id BIGINT PRIMARY KEY,
  email VARCHAR(320),
  default_app VARCHAR(255),
  signup_strategy VARCHAR(64),
  created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS account.accounts (
  id BIGINT PRIMARY KEY,
  user_id BIGINT,
  app_id VARCHAR(255) NOT NULL,
  signup_strategy VARCHAR(64),
  first_name VARCHAR(255),
  last_name VARCHAR(255),
  reg_channel VARCHAR(64),
  phone VARCHAR(255),
  status VARCHAR(32),
  email_verified BOOLEAN,
  is_service_account BOOLEAN,
  app_role VARCHAR(64),
  created_at TIMESTAMP WITH TIME ZONE,
  default_business_code VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS account.business (
  id BIGINT PRIMARY KEY,
  business_code VARCHAR(255) NOT NULL,
  business_type VARCHAR(64),
  name VARCHAR(255),
  description VARCHAR(1000),
  email VARCHAR(320),
  phone VARCHAR(255),
  address VARCHAR(1000),
  contact_email VARCHAR(320),
  contact_phone_1 VARCHAR(255),
  country_code VARCHAR(8),
  currency_code VARCHAR(8),
  timezone VARCHAR(64),
  contract_type VARCHAR(64),
  app_id VARCHAR(255) NOT NULL,
  account_id BIGINT,
  status VARCHAR(32),
  app_role VARCHAR(64),
  usd_activated BOOLEAN,
  usd_multiplier DECIMAL(40,30),
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS account.customers (
  id BIGINT PRIMARY KEY,
  business_code VARCHAR(255) NOT NULL,
  app_id VARCHAR(255) NOT NULL,
  first_name VARCHAR(255),
  last_name VARCHAR(255),
  email VARCHAR(320),
  phone VARCHAR(255),
  ig_handle VARCHAR(255),
  twitter_handle VARCHAR(255),
  app_role VARCHAR(64),
  status VARCHAR(32),
  reg_channel VARCHAR(64),
  reg_timezone VARCHAR(64),
  reg_country_code VARCHAR(8),
  registered_by BIGINT,
  registered_by_role VARCHAR(64),
  channel_id BIGINT,
  email_verified BOOLEAN,
  phone_verified BOOLEAN,
  active_purchase_count INTEGER,
  total_purchase_count BIGINT,
  current_reward_points INTEGER,
  total_reward_points BIGINT,
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);
CREATE INDEX IF NOT EXISTS account.customers_scope ON account.customers(business_code, app_id);

CREATE TABLE IF NOT EXISTS account.customer_groups (
  id BIGINT PRIMARY KEY,
  business_code VARCHAR(255) NOT NULL,
  app_id VARCHAR(255) NOT NULL,
  group_name VARCHAR(250) NOT NULL,
  description VARCHAR(250),
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS account.customer_customer_group (
  customer_id BIGINT NOT NULL,
  customer_group_id BIGINT NOT NULL,
  PRIMARY KEY (customer_id, customer_group_id)
);

CREATE TABLE IF NOT EXISTS account.customer_addresses (
  id BIGINT PRIMARY KEY,
  customer_id BIGINT NOT NULL,
  business_code VARCHAR(255) NOT NULL,
  app_id VARCHAR(255) NOT NULL,
  first_name VARCHAR(200),
  last_name VARCHAR(200),
  phone VARCHAR(200),
  alt_phone VARCHAR(200),
  email VARCHAR(320),
  address VARCHAR(400),
  city VARCHAR(200),
  post_code VARCHAR(200),
  landmark VARCHAR(200),
  is_default BOOLEAN,
  country_code VARCHAR(8),
  region_code VARCHAR(64),
  local_area_code VARCHAR(64),
  google_place_id VARCHAR(255),
  google_map_search_payload CLOB
);
CREATE INDEX IF NOT EXISTS account.customer_addresses_customer ON account.customer_addresses(customer_id);

CREATE TABLE IF NOT EXISTS account.customer_attributes (
  id BIGINT PRIMARY KEY,
  customer_id BIGINT NOT NULL,
  business_code VARCHAR(255) NOT NULL
);

-- Checked during a download that every library record belongs to the store's business.
CREATE TABLE IF NOT EXISTS account.media_library (
  id BIGINT PRIMARY KEY,
  business_code VARCHAR(255),
  app_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS marketplace.stores (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  store_type VARCHAR(64),
  owner_id BIGINT,
  app_id VARCHAR(255),
  parent_store_id BIGINT,
  currency_code VARCHAR(8),
  currency_name VARCHAR(255),
  sub_domain VARCHAR(255),
  domain VARCHAR(255),
  status VARCHAR(32),
  contract_type VARCHAR(64),
  country_code VARCHAR(8),
  region_code VARCHAR(64),
  local_area_code VARCHAR(64),
  google_place_id VARCHAR(255),
  google_map_search_payload CLOB,
  module_pos VARCHAR(32),
  apply_vat BOOLEAN,
  vat_percent DECIMAL(9,4),
  automatic_production_enabled BOOLEAN,
  kyc_verified BOOLEAN,
  usd_activated BOOLEAN,
  usd_multiplier DECIMAL(40,30),
  description VARCHAR(1000),
  tagline VARCHAR(255),
  registration_number VARCHAR(255),
  website VARCHAR(255),
  address VARCHAR(1000),
  contact_phone_1 VARCHAR(255),
  contact_email VARCHAR(320),
  brand_color VARCHAR(16),
  whatsapp_number VARCHAR(250),
  facebook_url VARCHAR(250),
  twitter_url VARCHAR(250),
  instagram_handle VARCHAR(250),
  tiktok_handle VARCHAR(250),
  youtube_url VARCHAR(250),
  linkedin_url VARCHAR(250),
  snapchat_url VARCHAR(250),
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.sales_channels (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  channel_name VARCHAR(255),
  app_id VARCHAR(255),
  type VARCHAR(32),
  url VARCHAR(1000),
  status VARCHAR(32),
  activation VARCHAR(32),
  default_channel BOOLEAN,
  allows_pod BOOLEAN,
  allows_installment BOOLEAN,
  allows_credit_purchase BOOLEAN,
  enforce_register BOOLEAN,
  daily_register BOOLEAN,
  monitor_turnaround BOOLEAN,
  turnaround_type VARCHAR(32),
  simple_turnaround_duration INTEGER,
  simple_duration_metric VARCHAR(16),
  duration_metric VARCHAR(16),
  new_to_processing INTEGER,
  processing_to_packaged INTEGER,
  packaged_to_shipped INTEGER,
  shipped_to_delivered INTEGER,
  created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.store_warehouses (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  name VARCHAR(255),
  street_1 VARCHAR(255),
  street_2 VARCHAR(255),
  city VARCHAR(255),
  country_code VARCHAR(8),
  status VARCHAR(32),
  allows_pickup BOOLEAN,
  is_primary BOOLEAN,
  is_main BOOLEAN,
  is_deleted VARCHAR(1),
  created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.store_registers (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  user_id BIGINT,
  staff_id BIGINT,
  staff_role VARCHAR(64),
  staff_name VARCHAR(1000),
  staff_email VARCHAR(320),
  outlet_id BIGINT,
  station_id BIGINT,
  status VARCHAR(16),
  platform VARCHAR(32),
  online BOOLEAN,
  currency_code VARCHAR(8),
  opening_float DECIMAL(19,2),
  opening_date TIMESTAMP WITH TIME ZONE,
  sales_count BIGINT,
  sales_total DECIMAL(19,2),
  outstanding DECIMAL(19,2),
  closing_note VARCHAR(255),
  close_strategy VARCHAR(32),
  closing_date TIMESTAMP WITH TIME ZONE,
  closed_by_json CLOB,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.product_types (
  id BIGINT PRIMARY KEY,
  code VARCHAR(64) NOT NULL,
  title VARCHAR(255),
  position INTEGER,
  status VARCHAR(32),
  description VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS marketplace.billing_cycles (
  id BIGINT PRIMARY KEY,
  code VARCHAR(64) NOT NULL,
  title VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS marketplace.product_categories (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(1000),
  tags VARCHAR(1000),
  global_category VARCHAR(255),
  global_sub_category VARCHAR(255),
  gender VARCHAR(255),
  age_group VARCHAR(255),
  image_key VARCHAR(1000),
  base_url VARCHAR(1000),
  slug VARCHAR(255),
  hq_uuid VARCHAR(255),
  created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.product_brands (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS marketplace.store_suppliers (
  id BIGINT PRIMARY KEY,
  owner_store_id BIGINT NOT NULL,
  name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS marketplace.store_collections (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS marketplace.products (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  user_id BIGINT,
  hq_uuid VARCHAR(255),
  title VARCHAR(255) NOT NULL,
  slug VARCHAR(255),
  code VARCHAR(255),
  description CLOB,
  tags VARCHAR(1000),
  status VARCHAR(16) NOT NULL,
  product_type_code VARCHAR(64),
  has_variants BOOLEAN,
  variant_type VARCHAR(16),
  price DECIMAL(19,2),
  qty INTEGER,
  held_qty INTEGER DEFAULT 0,
  sku_search_key VARCHAR(255),
  barcode_search_key VARCHAR(255),
  category_id BIGINT,
  brand_id BIGINT,
  supplier_id BIGINT,
  warehouse_id BIGINT,
  checkout_message VARCHAR(1000),
  free_delivery BOOLEAN,
  exempt_vat BOOLEAN,
  shipping_required BOOLEAN,
  shipping_duration_min INTEGER,
  shipping_duration_max INTEGER,
  shipping_duration_metric VARCHAR(16),
  billing_cycle_code VARCHAR(64),
  max_billing_count INTEGER,
  weight DECIMAL(19,4),
  weight_unit VARCHAR(16),
  has_expiry BOOLEAN,
  expiry_date VARCHAR(32),
  manufacturing_date VARCHAR(32),
  gender VARCHAR(32),
  age_group VARCHAR(32),
  global_category VARCHAR(255),
  global_sub_category VARCHAR(255),
  demo_link VARCHAR(1000),
  demo_link_type VARCHAR(16),
  demo_json CLOB,
  seo_title VARCHAR(255),
  seo_desc VARCHAR(1000),
  seo_tags VARCHAR(1000),
  free_session BOOLEAN,
  session_duration INTEGER,
  session_duration_unit VARCHAR(16),
  generate_barcode BOOLEAN,
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);
CREATE INDEX IF NOT EXISTS marketplace.products_store ON marketplace.products(store_id);

CREATE TABLE IF NOT EXISTS marketplace.product_pricings (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  current_price DECIMAL(19,2),
  supplier_price DECIMAL(19,2),
  sales_price DECIMAL(19,2),
  markup DECIMAL(19,2),
  dynamic_pricing BOOLEAN,
  on_sales BOOLEAN,
  min_purchase DECIMAL(19,2),
  max_purchase DECIMAL(19,2)
);
CREATE INDEX IF NOT EXISTS marketplace.product_pricings_product ON marketplace.product_pricings(product_id);

CREATE TABLE IF NOT EXISTS marketplace.product_inventories (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  sku VARCHAR(255),
  barcode VARCHAR(255),
  quantity INTEGER NOT NULL DEFAULT 0,
  held_quantity INTEGER NOT NULL DEFAULT 0,
  track_quantity BOOLEAN,
  reorder_point INTEGER,
  version BIGINT NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS marketplace.product_inventories_product ON marketplace.product_inventories(product_id);

CREATE TABLE IF NOT EXISTS marketplace.product_variants (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  name VARCHAR(255),
  code VARCHAR(255),
  slug VARCHAR(255),
  variant_type VARCHAR(16),
  active BOOLEAN
);

CREATE TABLE IF NOT EXISTS marketplace.product_variant_options (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  variant_id BIGINT NOT NULL,
  name VARCHAR(255),
  active BOOLEAN
);

CREATE TABLE IF NOT EXISTS marketplace.product_variant_entries (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  variant_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS marketplace.variant_combinations (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  hq_uuid VARCHAR(255),
  name VARCHAR(255),
  code VARCHAR(255),
  sku VARCHAR(255),
  barcode VARCHAR(255),
  active BOOLEAN,
  track_quantity BOOLEAN,
  quantity INTEGER NOT NULL DEFAULT 0,
  held_quantity INTEGER NOT NULL DEFAULT 0,
  reorder_point INTEGER,
  sku_quantity INTEGER,
  version BIGINT NOT NULL DEFAULT 0,
  current_price DECIMAL(19,2),
  supplier_price DECIMAL(19,2),
  sales_price DECIMAL(19,2),
  markup DECIMAL(19,2),
  dynamic_pricing BOOLEAN,
  on_sales BOOLEAN,
  min_purchase DECIMAL(19,2),
  max_purchase DECIMAL(19,2),
  free_session BOOLEAN,
  session_duration INTEGER,
  session_duration_unit VARCHAR(16),
  is_subscription BOOLEAN,
  max_billing_count INTEGER,
  billing_cycle_code VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS marketplace.variant_combinations_product ON marketplace.variant_combinations(product_id);

CREATE TABLE IF NOT EXISTS marketplace.product_specs (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  name VARCHAR(255),
  label VARCHAR(255),
  option_label VARCHAR(255),
  val VARCHAR(1000),
  data_type VARCHAR(32),
  input_type VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS marketplace.product_stock_adjustments (
  id BIGINT PRIMARY KEY,
  product_id BIGINT NOT NULL,
  combination_name VARCHAR(255),
  order_id BIGINT,
  adjustment_type VARCHAR(16),
  before_qty INTEGER,
  after_qty INTEGER,
  reason VARCHAR(1000),
  status VARCHAR(16),
  user_id BIGINT,
  staff_role VARCHAR(64),
  staff_json CLOB,
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.stock_holdings (
  id BIGINT PRIMARY KEY,
  product_id BIGINT,
  combination_id BIGINT,
  quantity INTEGER
);

CREATE TABLE IF NOT EXISTS marketplace.related_products (
  product_id BIGINT NOT NULL,
  related_product_id BIGINT NOT NULL,
  is_extra BOOLEAN,
  position INTEGER,
  PRIMARY KEY (product_id, related_product_id)
);

CREATE TABLE IF NOT EXISTS marketplace.product_channels (
  product_id BIGINT NOT NULL,
  channel_id BIGINT NOT NULL,
  PRIMARY KEY (product_id, channel_id)
);

CREATE TABLE IF NOT EXISTS marketplace.product_collections (
  product_id BIGINT NOT NULL,
  collection_id BIGINT NOT NULL,
  PRIMARY KEY (product_id, collection_id)
);

CREATE TABLE IF NOT EXISTS marketplace.media_library (
  id BIGINT PRIMARY KEY,
  app_id VARCHAR(255),
  business_code VARCHAR(255),
  entity VARCHAR(64),
  entity_id VARCHAR(255),
  purpose VARCHAR(64),
  size VARCHAR(16),
  status VARCHAR(16),
  public_file BOOLEAN,
  tags VARCHAR(1000),
  file_name VARCHAR(255),
  ext VARCHAR(16),
  file_size BIGINT,
  raw_file_size BIGINT,
  raw_file_dimension VARCHAR(64),
  duration VARCHAR(64),
  media_key VARCHAR(1000),
  base_url VARCHAR(1000),
  bucket VARCHAR(255),
  uploaded_by_id VARCHAR(64),
  deleted_by_id VARCHAR(64),
  created_at TIMESTAMP WITH TIME ZONE,
  last_nodified TIMESTAMP WITH TIME ZONE
);
CREATE INDEX IF NOT EXISTS marketplace.media_library_entity ON marketplace.media_library(business_code, entity, entity_id);

CREATE TABLE IF NOT EXISTS marketplace.store_discounts (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  channel_id BIGINT,
  category_id BIGINT,
  name VARCHAR(255),
  type VARCHAR(32),
  "value" DECIMAL(19,2),
  target VARCHAR(32),
  minimum_purchase_vol DECIMAL(19,2),
  minimum_purchase_qty INTEGER,
  usage_limit INTEGER,
  usage_count INTEGER,
  status VARCHAR(16),
  start_date TIMESTAMP WITH TIME ZONE,
  end_date TIMESTAMP WITH TIME ZONE,
  created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.customer_credit_qualifications (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  customer_id BIGINT NOT NULL,
  active BOOLEAN,
  max_credit DECIMAL(19,2),
  credit_period INTEGER,
  store_reminder BOOLEAN,
  customer_reminder BOOLEAN,
  customer_email VARCHAR(320),
  customer_phone VARCHAR(255),
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.orders (
  id BIGINT PRIMARY KEY,
  reference VARCHAR(255),
  store_id BIGINT NOT NULL,
  channel_id BIGINT,
  platform VARCHAR(32),
  pos_type VARCHAR(32),
  status VARCHAR(16) NOT NULL,
  currency_code VARCHAR(8),
  currency_name VARCHAR(255),
  payment_option VARCHAR(32),
  customer_id BIGINT,
  customer_json CLOB,
  staff_id BIGINT,
  user_id BIGINT,
  staff_role VARCHAR(64),
  staff_json CLOB,
  register_id BIGINT,
  outlet_id BIGINT,
  station_id BIGINT,
  b2b BOOLEAN,
  subtotal DECIMAL(19,2),
  total DECIMAL(19,2),
  total_discount DECIMAL(19,2),
  loyalty_discount DECIMAL(19,2),
  price_discount DECIMAL(19,2),
  price_surcharge DECIMAL(19,2),
  total_paid DECIMAL(19,2),
  balance DECIMAL(19,2),
  vat DECIMAL(19,2),
  applied_vat_rate DECIMAL(9,4),
  delivery_charge DECIMAL(19,2),
  delivery_vat DECIMAL(19,2),
  delivery_refunded_amount DECIMAL(19,2),
  delivery_vat_refunded_amount DECIMAL(19,2),
  total_qty INTEGER,
  total_margin DECIMAL(19,2),
  order_desc VARCHAR(1000),
  customer_message VARCHAR(1000),
  delivery_option VARCHAR(32),
  delivery_json CLOB,
  delivery_service_json CLOB,
  pickup_address CLOB,
  offline_sale BOOLEAN,
  manual_sale BOOLEAN,
  offline_client_ref VARCHAR(64),
  viewed BOOLEAN,
  daily_serial_number INTEGER,
  track_turnaround BOOLEAN,
  expected_turnaround INTEGER,
  order_date TIMESTAMP WITH TIME ZONE,
  processing_at TIMESTAMP WITH TIME ZONE,
  packaged_at TIMESTAMP WITH TIME ZONE,
  shipped_at TIMESTAMP WITH TIME ZONE,
  delivered_at TIMESTAMP WITH TIME ZONE,
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);
CREATE INDEX IF NOT EXISTS marketplace.orders_store_created ON marketplace.orders(store_id, created_at);

CREATE TABLE IF NOT EXISTS marketplace.order_items (
  id BIGINT PRIMARY KEY,
  order_id BIGINT NOT NULL,
  entry_type VARCHAR(16),
  product_id BIGINT,
  product_name VARCHAR(1000),
  product_code VARCHAR(255),
  product_barcode VARCHAR(255),
  product_image VARCHAR(1000),
  product_type_code VARCHAR(64),
  product_category_id BIGINT,
  product_brand_id BIGINT,
  combination_id BIGINT,
  combination_name VARCHAR(255),
  price DECIMAL(19,2),
  qty INTEGER,
  vat DECIMAL(19,2),
  vat_exempted BOOLEAN,
  on_sales BOOLEAN,
  supplier_price DECIMAL(19,2),
  margin DECIMAL(19,2),
  is_subscription BOOLEAN,
  is_digital_product BOOLEAN
);
CREATE INDEX IF NOT EXISTS marketplace.order_items_order ON marketplace.order_items(order_id);

CREATE TABLE IF NOT EXISTS marketplace.order_item_variants (
  id BIGINT PRIMARY KEY,
  order_item_id BIGINT NOT NULL,
  variant_name VARCHAR(255),
  entry_value VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS marketplace.manual_payments (
  id BIGINT PRIMARY KEY,
  reference VARCHAR(255),
  store_id BIGINT NOT NULL,
  order_id BIGINT,
  register_id BIGINT,
  entry_type VARCHAR(16),
  amount DECIMAL(19,2),
  currency_code VARCHAR(8),
  currency_name VARCHAR(255),
  confirmed BOOLEAN,
  status VARCHAR(16),
  payment_mode VARCHAR(255),
  payment_date TIMESTAMP WITH TIME ZONE,
  customer_reference VARCHAR(255),
  platform VARCHAR(32),
  customer_id BIGINT,
  customer_email VARCHAR(320),
  customer_phone VARCHAR(255),
  customer_json CLOB,
  bank_account_id BIGINT,
  bank_account_str VARCHAR(1000),
  user_id BIGINT,
  staff_role VARCHAR(64),
  staff_json CLOB,
  date_logged TIMESTAMP WITH TIME ZONE,
  last_updated TIMESTAMP WITH TIME ZONE
);
CREATE INDEX IF NOT EXISTS marketplace.manual_payments_order ON marketplace.manual_payments(order_id);

CREATE TABLE IF NOT EXISTS marketplace.daily_order_counters (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  counter_date DATE NOT NULL,
  current_value INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS marketplace.status_change_log (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  entity_id BIGINT NOT NULL,
  entity_type VARCHAR(32) NOT NULL,
  old_status VARCHAR(16),
  new_status VARCHAR(16),
  changed_by BIGINT,
  changed_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.dynamic_entity (
  id BIGINT PRIMARY KEY,
  app_id VARCHAR(255),
  entity_type VARCHAR(64),
  parent_entity_type VARCHAR(64),
  parent_entity_id VARCHAR(64),
  attributes_json CLOB,
  created_by VARCHAR(64),
  updated_by VARCHAR(64),
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.ledger_accounts (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  code VARCHAR(64) NOT NULL,
  name VARCHAR(255),
  is_system BOOLEAN,
  is_active BOOLEAN
);

CREATE TABLE IF NOT EXISTS marketplace.ledger_store_settings (
  store_id BIGINT PRIMARY KEY,
  opening_balances_state VARCHAR(16),
  cutover_at TIMESTAMP WITH TIME ZONE,
  earliest_postable_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.journal_entries (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  occurred_at TIMESTAMP WITH TIME ZONE,
  posted_at TIMESTAMP WITH TIME ZONE,
  currency VARCHAR(8),
  exchange_rate_to_base DECIMAL(20,10),
  source_type VARCHAR(32),
  source_id BIGINT,
  source_ref_json CLOB,
  description VARCHAR(1000),
  created_by_user_id BIGINT,
  creator_staff_role VARCHAR(64),
  creator_staff_json CLOB,
  idempotency_key VARCHAR(255) NOT NULL,
  request_fingerprint VARCHAR(64),
  UNIQUE (store_id, idempotency_key)
);

CREATE TABLE IF NOT EXISTS marketplace.journal_lines (
  id BIGINT PRIMARY KEY,
  journal_entry_id BIGINT NOT NULL,
  store_id BIGINT NOT NULL,
  ledger_account_id BIGINT NOT NULL,
  debit DECIMAL(19,4),
  credit DECIMAL(19,4),
  order_id BIGINT,
  product_id BIGINT,
  customer_id BIGINT,
  staff_id BIGINT,
  outlet_id BIGINT,
  sales_channel_id BIGINT,
  register_id BIGINT,
  payment_id BIGINT,
  payment_mode VARCHAR(255),
  bank_account_id BIGINT,
  event_type VARCHAR(32),
  created_at TIMESTAMP WITH TIME ZONE
);
