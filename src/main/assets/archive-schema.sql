CREATE TABLE session_archives(
    session_id INTEGER PRIMARY KEY REFERENCES sessions(id),
    replacement_id INTEGER REFERENCES sessions(id),
    archived_at INTEGER NOT NULL
);
