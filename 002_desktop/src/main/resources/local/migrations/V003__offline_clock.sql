-- The last time a protected operation observed the clock, so a clock turned back is noticed.
ALTER TABLE desktop.workspace ADD COLUMN IF NOT EXISTS last_observed_at TIMESTAMP WITH TIME ZONE;
