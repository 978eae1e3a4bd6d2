-- Receipts an operator archived, and the sold quantity, pack size and unit price of each line.
CREATE TABLE IF NOT EXISTS desktop.receipt_archive (
  operation_id VARCHAR(36) PRIMARY KEY,
  actor_id VARCHAR(64) NOT NULL,
  archived_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE IF NOT EXISTS desktop.order_line_display (
  order_item_id BIGINT PRIMARY KEY,
  sold_quantity INTEGER NOT NULL,
  units_per_sale INTEGER NOT NULL,
  sale_unit_price DECIMAL(19,2) NOT NULL,
  line_subtotal DECIMAL(19,2) NOT NULL
);
