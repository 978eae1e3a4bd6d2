-- Operators who unlock the store on this computer with a local password.
CREATE TABLE IF NOT EXISTS desktop.local_operator (
  actor_id VARCHAR(64) PRIMARY KEY,
  login_name VARCHAR(320) NOT NULL,
  display_name VARCHAR(255) NOT NULL,
  password_salt VARCHAR(255) NOT NULL,
  password_hash VARCHAR(255) NOT NULL,
  password_iterations INTEGER NOT NULL,
  failed_attempts INTEGER NOT NULL DEFAULT 0,
  locked_until TIMESTAMP WITH TIME ZONE,
  created_at TIMESTAMP WITH TIME ZONE NOT NULL
);
