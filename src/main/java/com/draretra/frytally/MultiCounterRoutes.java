/*
 * Maps normalized trigger phrases to counter sessions and splits each recognized utterance into
 * those phrases. The constructor builds owners from 1 to MAX_COUNTERS assignments, rejecting
 * repeated sessions or a phrase claimed by two counters. decide filters results by generation,
 * completeness and increasing unique id. It then segments the whole normalized text into known
 * phrases of up to four words and returns the sessions of enabled owners in spoken order, counting
 * disabled ones as ignored. lastId is the only state that changes after construction.
 */
package com.draretra.frytally;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure router from one live-count result to N active counter sessions. */
public final class MultiCounterRoutes {
	public static final int MAX_COUNTERS = 10;

	public static final class Assignment {
		public final long counter;
		public final boolean enabled;
		public final Set<String> words;

		/**
		 * Triggers pass through TallyRules.phrase into a set, so two triggers giving the same
		 * phrase count once.
		 */
		public Assignment(long counterSession, boolean active, Collection<String> triggers) {
			if (counterSession <= 0) throw new IllegalArgumentException("Invalid counter session.");
			counter = counterSession;
			enabled = active;
			Set<String> normalized = new LinkedHashSet<>();
			for (String trigger : triggers) normalized.add(TallyRules.phrase(trigger));
			words = Collections.unmodifiableSet(normalized);
		}
	}

	public static final class Result {
		public final TallyRules.VoiceGate.Decision decision;
		public final List<Long> counters;
		public final int ignored;

		private Result(TallyRules.VoiceGate.Decision decision, List<Long> counters, int ignored) {
			this.decision = decision;
			this.counters = Collections.unmodifiableList(counters);
			this.ignored = ignored;
		}
	}

	/**
	 * Phrase to owning assignment in insertion order; filled only by the constructor.
	 */
	private final Map<String, Assignment> owners = new LinkedHashMap<>();
	private final long generation;
	/**
	 * Highest accepted unique id; starts at -1 so an id of 0 is accepted first.
	 */
	private long lastId = -1;

	public MultiCounterRoutes(Collection<Assignment> assignments, long generation) {
		if (assignments.isEmpty() || assignments.size() > MAX_COUNTERS) {
			throw new IllegalArgumentException("Invalid counter capacity.");
		}
		this.generation = generation;
		Set<Long> sessions = new HashSet<>();
		for (Assignment assignment : assignments) {
			if (!sessions.add(assignment.counter)) {
				throw new IllegalArgumentException("Duplicate counter session.");
			}
			// Because words is a set, a clash here can only come from a different assignment.
			for (String word : assignment.words) {
				if (owners.put(word, assignment) != null) {
					throw new IllegalArgumentException("Trigger \u2018" + word
							+ "\u2019 is assigned to more than one counter. Edit its assignment before counting.");
				}
			}
		}
	}

	public Set<String> words() {
		return Collections.unmodifiableSet(owners.keySet());
	}

	/** Longest-phrase matching prevents "fries small" from also adding a stray "small". */
	public Result decide(long resultGeneration, long uniqueId, boolean complete, String raw) {
		// A result from another generation is reported as DUPLICATE and leaves lastId unchanged.
		if (resultGeneration != generation) return result(TallyRules.VoiceGate.Decision.DUPLICATE);
		if (!complete) return result(TallyRules.VoiceGate.Decision.PARTIAL);
		// Ids must strictly increase; lastId moves even if the text proves unknown, so a retried
		// id is still a duplicate.
		if (uniqueId <= lastId) return result(TallyRules.VoiceGate.Decision.DUPLICATE);
		lastId = uniqueId;

		String normalized = TallyRules.normalize(raw);
		if (normalized.isEmpty()) return result(TallyRules.VoiceGate.Decision.UNKNOWN_WORD);

		String[] tokens = normalized.split(" ");
		// matchedLengths[i] holds the longest phrase length starting at token i after which the
		// rest can also be matched, or -1; the slot past the end is 0 so the last phrase can end
		// there.
		int[] matchedLengths = new int[tokens.length + 1];
		Arrays.fill(matchedLengths, -1);
		matchedLengths[tokens.length] = 0;
		for (int index = tokens.length - 1; index >= 0; index--) {
			// Lengths are tried from 4 down, and only where the remainder matches; with triggers
			// fries small, fries and small, tokens fries small give slot 1 = 1 and slot 0 = 2, so
			// only the fries small counter gets a count.
			for (int length = Math.min(4, tokens.length - index); length >= 1; length--) {
				if (matchedLengths[index + length] < 0) continue;
				String phrase = String.join(" ", Arrays.copyOfRange(tokens, index, index + length));
				if (owners.containsKey(phrase)) {
					matchedLengths[index] = length;
					break;
				}
			}
		}
		// One token no phrase covers makes the whole utterance UNKNOWN_WORD, with no partial
		// credit.
		if (matchedLengths[0] < 0) return result(TallyRules.VoiceGate.Decision.UNKNOWN_WORD);

		List<Long> routed = new ArrayList<>();
		int ignored = 0;
		// Each step lands on a slot filled with a non-negative length, so every phrase looked up
		// here exists in owners.
		for (int index = 0; index < tokens.length;) {
			int length = matchedLengths[index];
			String phrase = String.join(" ", Arrays.copyOfRange(tokens, index, index + length));
			Assignment assignment = owners.get(phrase);
			// A repeated phrase adds its session once per occurrence, so fries fries yields two
			// entries.
			if (assignment.enabled) routed.add(assignment.counter);
			else ignored++;
			index += length;
		}
		return new Result(TallyRules.VoiceGate.Decision.MATCH, routed, ignored);
	}

	/**
	 * Non-match results carry no counters and zero ignored.
	 */
	private Result result(TallyRules.VoiceGate.Decision decision) {
		return new Result(decision, new ArrayList<>(), 0);
	}
}
