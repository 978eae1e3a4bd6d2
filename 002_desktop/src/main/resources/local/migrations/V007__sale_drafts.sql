-- The current and paused carts of one operator.
CREATE TABLE IF NOT EXISTS desktop.sale_draft_state (
  actor_id VARCHAR(64) NOT NULL,
  workspace VARCHAR(32) NOT NULL,
  state_json CLOB NOT NULL,
  updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
  PRIMARY KEY (actor_id, workspace)
);
