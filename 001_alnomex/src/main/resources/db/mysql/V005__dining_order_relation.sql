-- An order placed for a dining session names it.
ALTER TABLE business.orders ADD COLUMN dining_session_id BIGINT NULL
