/*
 * Tracks which counters a single fullscreen pane shows. enter and reopen validate a list of 1–10
 * distinct positive ids, set the visible subset and mark the pane expanded. draft copies the
 * current choice into an editable Draft bound to the same available list. apply commits that Draft
 * back only while the pane is still expanded and the available list is unchanged. encode writes
 * the visible ids as a comma list that reopen can parse back.
 */
package com.draretra.frytally;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure state machine for the sole fullscreen-tap pane. */
public final class FocusSelection {
    /**
     * Validated ids from the last enter or reopen, in caller order; reopen and apply rebuild
     * chosen in this order.
     */
    private List<Long> available = Collections.emptyList();
    private List<Long> chosen = Collections.emptyList();
    private boolean expanded;

    public boolean expanded() { return expanded; }
    public List<Long> visible() { return chosen; }

    /**
     * Validation happens before any field is assigned, so a throw leaves the previous selection
     * and expanded flag untouched.
     */
    public void enter(long tapped, Collection<Long> available) {
        List<Long> checked = checked(available);
        if (!checked.contains(tapped)) throw new IllegalArgumentException("Counter is unavailable.");
        this.available = checked;
        chosen = Collections.singletonList(tapped);
        expanded = true;
    }

    public void reopen(String stored, long current, Collection<Long> available) {
        List<Long> checked = checked(available);
        Set<Long> parsed = new HashSet<>();
        // Stored text over 256 characters is ignored as a whole and falls to the fallback below;
        // e.g. "7, x,3" with available [3,5,7] gives [3,7].
        if (stored != null && stored.length() <= 256) {
            for (String part : stored.split(",", -1)) {
                String value = part.trim();
                // The pattern rejects zero, signs and leading zeros and allows at most 19 digits;
                // values above Long.MAX_VALUE still fail parsing and are skipped.
                if (!value.matches("[1-9][0-9]{0,18}")) continue;
                try {
                    long id = Long.parseLong(value);
                    if (checked.contains(id)) parsed.add(id);
                } catch (NumberFormatException ignored) { }
            }
        }
        List<Long> next = new ArrayList<>();
        // Iterating checked rather than parsed orders the result by availability and drops
        // unavailable ids.
        for (long id : checked) if (parsed.contains(id)) next.add(id);
        // With nothing usable stored, current is shown if available, otherwise the first available
        // id, so the list is never empty.
        if (next.isEmpty()) next.add(checked.contains(current) ? current : checked.get(0));
        this.available = checked;
        chosen = Collections.unmodifiableList(next);
        expanded = true;
    }

    public String encode() {
        StringBuilder out = new StringBuilder();
        for (long id : chosen) {
            if (out.length() != 0) out.append(',');
            out.append(id);
        }
        return out.toString();
    }

    public void exit() { expanded = false; }

    public Draft draft() {
        if (!expanded) throw new IllegalStateException("Open fullscreen first.");
        return new Draft(available, chosen);
    }

    public void apply(Draft draft) {
        // A draft shares the exact list it was taken from, so after a later enter or reopen with
        // different ids its commit is refused.
        if (!expanded || !available.equals(draft.available)) {
            throw new IllegalArgumentException("Counter selection changed. Open the picker again.");
        }
        if (!draft.canApply()) throw new IllegalArgumentException("Select at least one counter.");
        List<Long> next = new ArrayList<>();
        for (long id : available) if (draft.checked(id)) next.add(id);
        chosen = Collections.unmodifiableList(next);
    }

    private static List<Long> checked(Collection<Long> available) {
        if (available == null || available.isEmpty() || available.size() > 10) {
            throw new IllegalArgumentException("Select from 1–10 counters.");
        }
        List<Long> result = new ArrayList<>();
        for (Long id : available) {
            // Duplicates are rejected rather than merged; the linear contains is bounded by the
            // 10-entry limit.
            if (id == null || id <= 0 || result.contains(id)) {
                throw new IllegalArgumentException("Invalid counter selection.");
            }
            result.add(id);
        }
        return Collections.unmodifiableList(result);
    }

    /** Mutable visible checkbox editor; committed atomically by apply. */
    public static final class Draft {
        private final List<Long> available;
        private final Set<Long> chosen;

        private Draft(List<Long> available, Collection<Long> chosen) {
            this.available = available;
            this.chosen = new LinkedHashSet<>(chosen);
        }

        public boolean checked(long id) { return chosen.contains(id); }
        public boolean canApply() { return !chosen.isEmpty(); }
        public int count() { return chosen.size(); }

        public void set(long id, boolean selected) {
            if (!available.contains(id)) throw new IllegalArgumentException("Counter is unavailable.");
            if (selected) chosen.add(id);
            else chosen.remove(id);
        }
    }
}
