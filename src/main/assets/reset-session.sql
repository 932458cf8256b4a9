-- 1. An archived copy of the counter's session (?: the session id).
INSERT INTO sessions(species,batch,container,phrase,step,feedback,created)
    SELECT species,batch,container,phrase,step,feedback,created FROM sessions WHERE id=?;
-- 2. Its archive row names the counter's session as the replacement (?1: time, ?2: session id).
INSERT INTO session_archives(session_id,replacement_id,archived_at)
    VALUES((SELECT MAX(id) FROM sessions),?2,?1);
-- 3. The session's tallies move to the copy (?: replacement id, ?: session id).
UPDATE events SET session_id=(SELECT MAX(session_id) FROM session_archives WHERE replacement_id=?)
    WHERE session_id=?
