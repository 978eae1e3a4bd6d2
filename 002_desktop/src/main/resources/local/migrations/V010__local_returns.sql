-- Returns and exchanges: the record, its returned lines, and the links from order lines,
-- payments and ledger lines back to it.
CREATE TABLE IF NOT EXISTS marketplace.order_return_records (
  id BIGINT PRIMARY KEY,
  store_id BIGINT NOT NULL,
  order_id BIGINT NOT NULL,
  status VARCHAR(16) NOT NULL,
  record_type VARCHAR(16),
  request_payload_json CLOB,
  idempotency_key VARCHAR(64),
  notes VARCHAR(1000),
  refund_method VARCHAR(64),
  bank_account_id BIGINT,
  refund_intent VARCHAR(32),
  refund_intent_reason VARCHAR(1000),
  refund_delivery_fee BOOLEAN,
  total_return_amount DECIMAL(19,2),
  total_return_tax_amount DECIMAL(19,2),
  total_exchange_amount DECIMAL(19,2),
  total_exchange_tax_amount DECIMAL(19,2),
  total_refund_amount DECIMAL(19,2),
  total_retained_amount DECIMAL(19,2),
  debt_offset_amount DECIMAL(19,2),
  delivery_refund_amount DECIMAL(19,2),
  delivery_refund_tax_amount DECIMAL(19,2),
  created_by_user_id BIGINT,
  creator_staff_role VARCHAR(64),
  creator_staff_json CLOB,
  approved_by_user_id BIGINT,
  approver_staff_json CLOB,
  approved_at TIMESTAMP WITH TIME ZONE,
  is_deleted BOOLEAN NOT NULL DEFAULT FALSE,
  return_date TIMESTAMP WITH TIME ZONE,
  created_at TIMESTAMP WITH TIME ZONE,
  updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS marketplace.order_return_record_items (
  id BIGINT PRIMARY KEY,
  order_return_record_id BIGINT NOT NULL,
  order_item_id BIGINT,
  return_order_item_id BIGINT,
  reason VARCHAR(1000),
  item_condition VARCHAR(255),
  notes VARCHAR(1000),
  restocked BOOLEAN,
  restock_qty INTEGER,
  stock_before_qty INTEGER,
  stock_after_qty INTEGER,
  created_at TIMESTAMP WITH TIME ZONE
);

ALTER TABLE marketplace.order_items ADD COLUMN IF NOT EXISTS return_record_id BIGINT;
ALTER TABLE marketplace.order_items ADD COLUMN IF NOT EXISTS refunds_order_item_id BIGINT;
ALTER TABLE marketplace.manual_payments ADD COLUMN IF NOT EXISTS return_record_id BIGINT;
ALTER TABLE marketplace.journal_lines ADD COLUMN IF NOT EXISTS return_record_id BIGINT;
ALTER TABLE marketplace.journal_lines ADD COLUMN IF NOT EXISTS refund_intent VARCHAR(32);
ALTER TABLE marketplace.journal_lines ADD COLUMN IF NOT EXISTS refund_intent_reason VARCHAR(1000);
