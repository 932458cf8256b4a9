CREATE TABLE counter_workspace(
    id INTEGER PRIMARY KEY CHECK(id=1),
    title TEXT NOT NULL,
    migration_version INTEGER NOT NULL DEFAULT 0
);
INSERT INTO counter_workspace(id,title,migration_version) VALUES(1,'My counters',0);
CREATE TABLE counters(
    session_id INTEGER PRIMARY KEY REFERENCES sessions(id),
    position INTEGER NOT NULL UNIQUE,
    title TEXT NOT NULL,
    enabled INTEGER NOT NULL,
    book TEXT NOT NULL
);
