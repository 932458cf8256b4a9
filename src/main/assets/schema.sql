CREATE TABLE sessions(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    species TEXT NOT NULL DEFAULT '',
    batch TEXT NOT NULL DEFAULT '',
    container TEXT NOT NULL DEFAULT '',
    phrase TEXT NOT NULL,
    step INTEGER NOT NULL DEFAULT 1,
    feedback INTEGER NOT NULL DEFAULT 0,
    created INTEGER NOT NULL
);
CREATE TABLE events(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    session_id INTEGER NOT NULL REFERENCES sessions(id),
    delta INTEGER NOT NULL,
    source TEXT NOT NULL,
    created INTEGER NOT NULL,
    undo_of INTEGER REFERENCES events(id)
);
CREATE INDEX events_session ON events(session_id);
