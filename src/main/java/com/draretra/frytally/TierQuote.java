/*
 * Holds an upgrade quote for an existing activation: the current tier (1, 3, 6 or 10), the
 * carried-over credit, a quote revision and one Plan per higher tier. Plans are built first and
 * then passed to TierQuote, whose constructor checks that they all share its tier, credit and
 * revision and that exactly the tiers above the current one are offered. Each Plan constructor
 * checks its own amounts against price(), and Plan.encode and Plan.decode turn a plan into text
 * and back.
 */
package com.draretra.frytally;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Validates the correct-priced options returned for an existing activation. */
public final class TierQuote {
    public static final class Plan {
        public final int from, target, full, credit, due;
        public final long revision;

        public Plan(int from, int target, int full, int credit, int due, long revision) {
            // Credit must be one of the tier prices and no more than the price of the tier being
            // left. The free tier carries no credit and revision 0, and a paid tier needs a
            // nonzero revision. Example: moving from 3 to 6 gives full 599 and credit at most 199,
            // so due is 599 − 199 = 400.
            if (!tier(from) || !tier(target) || target <= from || target == 1
                || full != price(target) || !credit(credit) || credit > price(from)
                || due != full - credit || revision < 0
                || (from == 1 && (revision != 0 || credit != 0))
                || (from > 1 && revision == 0))
                throw new IllegalArgumentException("Invalid quoted upgrade amount.");
            this.from = from;
            this.target = target;
            this.full = full;
            this.credit = credit;
            this.due = due;
            this.revision = revision;
        }

        /**
         * Throws unless all six fields equal the expected ones; the parameter order differs from
         * the constructor's, with target first and due last.
         */
        public void validate(int expectedTarget, int expectedFull, int expectedCredit,
                int expectedFrom, long expectedRevision, int expectedDue) {
            if (target != expectedTarget || full != expectedFull
                || credit != expectedCredit || from != expectedFrom
                || revision != expectedRevision || due != expectedDue)
                throw new IllegalArgumentException(
                    "The order amount or quote changed. Your existing access is retained.");
        }

        /** Six tab-delimited non-negative integers. */
        public String encode() {
            return from + "\t" + target + "\t" + full + "\t" + credit + "\t" + due
                + "\t" + revision;
        }

        public static Plan decode(String encoded) {
            String[] fields = encoded.split("\t", -1);
            if (fields.length != 6)
                throw new IllegalArgumentException("Saved quote is incomplete.");
            for (String f : fields)
                if (!f.matches("0|[1-9][0-9]*"))
                    throw new IllegalArgumentException("Saved quote is invalid.");
            return new Plan(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                Integer.parseInt(fields[4]), Long.parseLong(fields[5]));
        }
    }

    public final int current, credit;
    public final long revision;
    public final List<Plan> plans;

    public TierQuote(int current, int credit, long revision, Collection<Plan> offers) {
        if (!tier(current) || revision < 0 || (current == 1 && (credit != 0 || revision != 0))
                || (current > 1 && revision == 0) || !credit(credit)
                || credit > price(current))
            throw new IllegalArgumentException("Invalid upgrade quote.");
        this.current = current;
        this.credit = credit;
        this.revision = revision;
        Map<Integer, Plan> byTarget = new TreeMap<>();
        // Each offer must carry this quote's tier, credit and revision; a non-null return from
        // TreeMap.put means two plans share a target.
        for (Plan p : offers)
            if (p.from != current || p.credit != credit || p.revision != revision
                    || byTarget.put(p.target, p) != null)
                throw new IllegalArgumentException("Invalid upgrade plans.");
        // Exactly the tiers above the current one must be offered: from tier 3, plans for 6 and 10
        // are both required, and from tier 10 the list must be empty.
        for (int target : new int[] {3, 6, 10})
            if ((target > current) != byTarget.containsKey(target))
                throw new IllegalArgumentException("Upgrade plans are incomplete.");
        plans = Collections.unmodifiableList(new ArrayList<>(byTarget.values()));
    }

    public static boolean tier(int value) {
        return value == 1 || value == 3 || value == 6 || value == 10;
    }

    private static boolean credit(int value) {
        return value == 0 || value == 199 || value == 599 || value == 999;
    }

    public static String name(int value) {
        if (value == 1) return "Free";
        if (value == 3) return "Basic";
        if (value == 6) return "Standard";
        if (value == 10) return "Pro";
        throw new IllegalArgumentException("Unknown counter tier.");
    }

    /** Whole-peso tier prices. */
    public static int price(int value) {
        if (value == 1) return 0;
        if (value == 3) return 199;
        if (value == 6) return 599;
        if (value == 10) return 999;
        throw new IllegalArgumentException("Unknown counter tier.");
    }

    /** True only for a quote-changed conflict when no local order was created. */
    public static boolean rejectedBeforeOrder(int status, String code, boolean createdLocalOrder) {
        // Only status 409 with code quote_changed and no recorded local order gives true; a null
        // code or any other status gives false.
        return status == 409 && "quote_changed".equals(code) && !createdLocalOrder;
    }
}
