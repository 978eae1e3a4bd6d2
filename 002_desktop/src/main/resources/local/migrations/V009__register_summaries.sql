-- The amounts counted per payment group when a register closes.
CREATE TABLE IF NOT EXISTS marketplace.pos_sales_summary (
  id BIGINT PRIMARY KEY,
  register_id BIGINT NOT NULL,
  payment_mode VARCHAR(1000) NOT NULL,
  payment_count BIGINT,
  expected_amount DECIMAL(19,2),
  amount_received DECIMAL(19,2),
  shortage DECIMAL(19,2)
);
