-- A chosen command saved before it runs, at most one per operator and kind, so it can be resumed.
CREATE TABLE IF NOT EXISTS desktop.command_intent (
  actor_id VARCHAR(64) NOT NULL,
  kind VARCHAR(80) NOT NULL,
  operation_id VARCHAR(36) NOT NULL,
  request_json CLOB NOT NULL,
  prepared_at TIMESTAMP WITH TIME ZONE NOT NULL,
  PRIMARY KEY (actor_id, kind)
);
