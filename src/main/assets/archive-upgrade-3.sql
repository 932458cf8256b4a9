-- Version 2's session_archives lacked replacement_id, the counter session that an archived copy was reset from.
ALTER TABLE session_archives ADD COLUMN replacement_id INTEGER REFERENCES sessions(id);
