/*
 * Checks a signed license token locally and turns it into a counter capacity. deviceHash derives a
 * 64-character lowercase fingerprint from an Android ID. capacity splits a three-part dotted token
 * and decodes the first two parts through binary and strict UTF-8 into maps with FlatJson. It then
 * checks the RS256 header against the expected key id and verifies the SHA256withRSA signature
 * with the supplied X.509 public key, and only after that does it check the payload fields. The
 * public methods report failure through a fallback value ("", false or 1) rather than an
 * exception.
 */
package com.draretra.frytally;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public final class LicenseVerifier {
	private LicenseVerifier() { }

	/**
	 * Minimal parser for one flat JSON object whose values are strings or non-negative integers;
	 * pos is a cursor shared by every method, so calls must run in text order and an instance
	 * parses once.
	 */
	private static final class FlatJson {
		private final String text;
		private int pos;

		FlatJson(String text) {
			this.text = text;
		}

		void ws() {
			while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
		}

		/**
		 * Skips whitespace, then consumes exactly one character; end of text or any other
		 * character throws.
		 */
		void take(char expected) {
			ws();
			if (pos >= text.length() || text.charAt(pos++) != expected) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Reads a quoted string at the cursor and leaves the cursor after the closing quote. Raw
		 * control characters below 0x20 and unknown escapes throw, and the u escape takes the next
		 * four characters as one UTF-16 unit, so characters outside the basic plane need two such
		 * escapes.
		 */
		String string() {
			take('"');
			StringBuilder output = new StringBuilder();
			while (pos < text.length()) {
				char character = text.charAt(pos++);
				if (character == '"') {
					return output.toString();
				}
				if (character < 0x20) {
					throw new IllegalArgumentException();
				}
				if (character == '\\') {
					if (pos >= text.length()) {
						throw new IllegalArgumentException();
					}
					character = text.charAt(pos++);
					if (character == 'u') {
						if (pos + 4 > text.length()) {
							throw new IllegalArgumentException();
						}
						output.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						continue;
					}
					int escape = "\"\\/bfnrt".indexOf(character);
					if (escape < 0) {
						throw new IllegalArgumentException();
					}
					character = "\"\\/\b\f\n\r\t".charAt(escape);
				}
				output.append(character);
			}
			// Reached only when the text ends before a closing quote.
			throw new IllegalArgumentException();
		}

		/**
		 * Parses the whole text as one object and fails unless only whitespace follows the closing
		 * brace, so two concatenated objects are rejected.
		 */
		Map<String, Object> read() {
			Map<String, Object> output = new HashMap<>();
			take('{');
			ws();
			if (pos >= text.length() || text.charAt(pos) != '}') {
				for (;;) {
					String key = string();
					take(':');
					ws();
					Object value;
					if (pos < text.length() && text.charAt(pos) == '"') {
						value = string();
					} else {
						// Anything not starting with a quote must be a run of digits; the pattern
						// rejects an empty run (as for true, null or a minus sign) and leading
						// zeros such as 007, and a run too long for a long makes Long.valueOf
						// throw NumberFormatException, itself an IllegalArgumentException.
						int start = pos;
						while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
							pos++;
						}
						String integer = text.substring(start, pos);
						if (!integer.matches("0|[1-9][0-9]*")) {
							throw new IllegalArgumentException();
						}
						value = Long.valueOf(integer);
					}
					// A repeated key fails the parse instead of letting the later value win.
					if (output.containsKey(key)) {
						throw new IllegalArgumentException();
					}
					output.put(key, value);
					ws();
					if (pos < text.length() && text.charAt(pos) == '}') {
						break;
					}
					take(',');
				}
			}
			// Steps over the closing brace, which both the empty-object test and the loop break
			// leave under the cursor.
			pos++;
			ws();
			if (pos != text.length()) {
				throw new IllegalArgumentException();
			}
			return output;
		}
	}

	/** Returns the app's local SHA-256 fingerprint for a non-placeholder Android ID. */
	public static String deviceHash(String androidId) {
		// Only 16 hex digits are hashed; null, other shapes, the one listed id and sixteen zeros
		// give an empty string, which capacity rejects because it is not 64 hex digits.
		if (androidId == null || !androidId.matches("[0-9a-fA-F]{16}")
				|| androidId.equalsIgnoreCase("9774d56d682e549c")
				|| androidId.matches("0+")) {
			return "";
		}
		try {
			// Hashes the prefixed id rather than the bare id, and hex turns the 32-byte digest
			// into the 64 lowercase digits that capacity requires.
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(("echo-tally:android-id:v1:" + androidId)
							.getBytes(StandardCharsets.UTF_8));
			return hex(digest);
		} catch (GeneralSecurityException ignored) {
			return "";
		}
	}

	/**
	 * Formats each byte as two lowercase digits; masking with 0xff keeps a negative byte such as
	 * -1 as ff instead of a sign-extended value.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder output = new StringBuilder();
		for (byte value : bytes) {
			output.append(String.format(Locale.US, "%02x", value & 0xff));
		}
		return output.toString();
	}

	/** Accepts a short URL-safe key id with an RSA public key of at least 2048 bits; anything else fails closed. */
	public static boolean validPin(String pin, String publicKey) {
		try {
			// The key is decoded with the standard, not the URL-safe, Base64 alphabet; a bad
			// encoding, a non-RSA key, a failed cast or a null argument all land in the catch and
			// give false.
			RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			return pin.matches("[A-Za-z0-9_-]{1,80}") && key.getModulus().bitLength() >= 2048;
		} catch (Exception ignored) {
			return false;
		}
	}

	/** Returns 3, 6, or 10, or 1 for every invalid or wrong-device token. */
	public static int capacity(String token, String deviceHash,
			String keyId, String publicKey) {
		try {
			// Cheap shape checks come first: tokens over 8192 characters and device hashes that
			// are not 64 lowercase hex digits are rejected before any decoding.
			if (token == null || token.length() > 8192 || !deviceHash.matches("[0-9a-f]{64}")
					|| keyId.isEmpty() || publicKey.isEmpty()) {
				return 1;
			}
			// The -1 limit keeps empty parts, so a.b. splits into three parts and then fails in
			// binary rather than being trimmed to two.
			String[] parts = token.split("\\.", -1);
			if (parts.length != 3) {
				return 1;
			}
			Map<String, Object> header = object(decode(parts[0]));
			Map<String, Object> payload = object(decode(parts[1]));
			// The header must hold exactly alg, typ and kid, so an extra field or another
			// algorithm gives 1.
			if (!header.keySet().equals(new HashSet<>(Arrays.asList("alg", "typ", "kid")))
					|| !"RS256".equals(header.get("alg")) || !"JWT".equals(header.get("typ"))
					|| !keyId.equals(header.get("kid"))) {
				return 1;
			}

			RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			if (key.getModulus().bitLength() < 2048) {
				return 1;
			}
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			// The signature covers the first two parts exactly as received, joined by a dot, not
			// the decoded maps.
			verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!verifier.verify(binary(parts[2]))) {
				return 1;
			}

			// Payload fields are checked only after the signature passes, and the key set must
			// match exactly.
			if (!payload.keySet().equals(new HashSet<>(Arrays.asList(
					"v", "app", "license_id", "device_hash", "counters", "issued_at")))) {
				return 1;
			}
			// v must be the integer 1 as parsed into a Long; a quoted "1" is a String and fails.
			if (!Long.valueOf(1).equals(payload.get("v"))
					|| !"echo-tally".equals(payload.get("app"))
					|| !deviceHash.equals(payload.get("device_hash"))) {
				return 1;
			}
			Object id = payload.get("license_id");
			Object issued = payload.get("issued_at");
			Object counters = payload.get("counters");
			// && binds tighter than ||, so the last three tests together reject any counters value
			// other than 3, 6 or 10; counters 6 is returned as 6, while 5 gives 1.
			if (!(id instanceof String) || !((String) id).matches(
					"[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
					|| !(issued instanceof Long) || (Long) issued <= 0
					|| !(counters instanceof Long) || (long) (Long) counters != 3
					&& (long) (Long) counters != 6
					&& (long) (Long) counters != 10) {
				return 1;
			}
			return (int) (long) (Long) counters;
		} catch (Exception ignored) {
			// Any parsing, decoding or signature exception ends here as capacity 1.
			return 1;
		}
	}

	private static byte[] binary(String value) {
		// Padded input such as QQ== already fails this alphabet check.
		if (value.isEmpty() || !value.matches("[A-Za-z0-9_-]+")) {
			throw new IllegalArgumentException();
		}
		// Only the canonical unpadded URL-safe encoding is accepted.
		byte[] decoded = Base64.getUrlDecoder().decode(value);
		// Re-encoding and comparing leaves each byte string exactly one accepted spelling.
		String canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded);
		if (!canonical.equals(value)) {
			throw new IllegalArgumentException();
		}
		return decoded;
	}

	private static String decode(String value) throws Exception {
		// Malformed or unmappable UTF-8 throws instead of becoming replacement characters, so such
		// a header or payload makes capacity return 1.
		return StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(binary(value))).toString();
	}

	private static Map<String, Object> object(String value) {
		return new FlatJson(value).read();
	}
}
