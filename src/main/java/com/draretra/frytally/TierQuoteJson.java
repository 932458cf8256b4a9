/*
 * Turns a server upgrade-quote JSON object into a TierQuote. It refuses any object whose keys
 * differ from the expected set and any number that is not a non-negative whole value. read checks
 * the top level and builds each Plan from the top-level tier and revision, leaving the
 * cross-checks to the Plan and TierQuote constructors.
 */
package com.draretra.frytally;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict server-reported values; booleans and fractional numbers are invalid. */
public final class TierQuoteJson {
    private TierQuoteJson() {
    }

    public static long number(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        // Only Integer or Long instances pass, so a Double such as 3.0, a Boolean or a numeric
        // string is rejected; a missing key makes get throw JSONException.
        if ((value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= 0)
            return ((Number) value).longValue();
        throw new IllegalArgumentException("Invalid activation number: " + name);
    }

    public static int integer(JSONObject object, String name) throws JSONException {
        long value = number(object, name);
        if (value > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Activation number is too large.");
        return (int) value;
    }

    private static void fields(JSONObject object, String... required) {
        Set<String> allowed = new HashSet<>(Arrays.asList(required));
        Iterator<String> names = object.keys();
        while (names.hasNext())
            if (!allowed.remove(names.next()))
                throw new IllegalArgumentException("Unexpected quote field.");
        if (!allowed.isEmpty())
            throw new IllegalArgumentException("Incomplete quote.");
    }

    public static TierQuote read(JSONObject body) throws JSONException {
        fields(body, "v", "currency", "current_counters", "credit_php",
            "quote_revision", "plans");
        if (number(body, "v") != 1 || !"PHP".equals(body.get("currency")))
            throw new IllegalArgumentException("Unexpected upgrade currency or version.");
        int current = integer(body, "current_counters");
        int credit = integer(body, "credit_php");
        long revision = number(body, "quote_revision");
        JSONArray array = body.getJSONArray("plans");
        // At most three plans can exist, one for each paid tier above the free one.
        if (array.length() > 3)
            throw new IllegalArgumentException("Too many upgrade plans.");
        List<TierQuote.Plan> plans = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            fields(o, "counters", "plan_price_php", "credit_php", "amount_php");
            plans.add(new TierQuote.Plan(current, integer(o, "counters"),
                integer(o, "plan_price_php"), integer(o, "credit_php"),
                integer(o, "amount_php"), revision));
        }
        return new TierQuote(current, credit, revision, plans);
    }
}
