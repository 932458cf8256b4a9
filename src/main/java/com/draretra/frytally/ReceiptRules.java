/*
 * Pure validation rules for receipts: accepted MIME types, order id format, document URI shape,
 * capped stream reading, SHA-256 hex digests and the upload size limit. read copies a stream up to
 * a byte cap and rejects empty input. hash produces the 64-character lowercase hex form that the
 * journal and the draft file names require, and payload rechecks type and size just before bytes
 * are saved or accepted from disk.
 */
package com.draretra.frytally;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

/** Dependency-free receipt validation rules. */
public final class ReceiptRules {
    /**
     * 1,048,576 bytes, i.e. 1 MiB; caps saved receipt bytes and raw PDF reads.
     */
    public static final int UPLOAD_MAX = 1_048_576;
    /** Read limit for image sources, which are downscaled before saving. */
    public static final int IMAGE_SOURCE_MAX = 10_485_760;
    /**
     * Bounds PDF page counts and draft page counts to 1..10.
     */
    public static final int MAX_PAGES = 10;
    private ReceiptRules() {}

    /**
     * Exact, case-sensitive match against three strings; null simply yields false.
     */
    public static boolean mime(String value) {
        return "image/jpeg".equals(value) || "image/png".equals(value) || "application/pdf".equals(value);
    }

    /**
     * Accepts only lowercase UUIDs of versions 1–5 with variant digit 8, 9, a or b; uppercase hex
     * is rejected.
     */
    public static boolean order(String value) {
        return value != null
                && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    }

    /** Validates a single provider-granted document URI without dereferencing
     * it. */
    public static void source(String value, String mime, int itemCount, boolean readGranted,
            String ownPackage) {
        // Every failure, including a parse error from new URI, is turned into the same user-facing
        // message below.
        try {
            URI uri = new URI(value);
            String authority = uri.getAuthority();
            String path = uri.getPath();
            // Requires exactly one granted item of an accepted type, a content URI with a
            // non-empty authority and path, no user info, port or fragment, an authority other
            // than the app's own package or its sub-names, and no path under /data/, /proc/ or
            // /sys/.
            if (itemCount != 1 || !readGranted || !mime(mime) || !"content".equals(uri.getScheme())
                    || authority == null || authority.isEmpty() || uri.getUserInfo() != null
                    || uri.getPort() != -1 || uri.getFragment() != null || path == null
                    || path.isEmpty() || authority.equals(ownPackage)
                    || authority.startsWith(ownPackage + ".")
                    || path.startsWith("/data/") || path.startsWith("/proc/") || path.startsWith("/sys/")) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Choose one granted JPEG, PNG or PDF document. File paths and links are not accepted.");
        }
    }

    /**
     * The stream is owned from here on and is closed by try-with-resources even on failure.
     */
    public static byte[] read(InputStream source, int max) throws IOException {
        if (source == null || max < 1) {
            throw new IOException("Receipt could not be opened.");
        }
        try (InputStream input = source; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                // Written as a subtraction so out.size() + n cannot overflow; with max 10, 8 bytes
                // held and a 3-byte chunk, 3 > 2 throws, while exactly max bytes is allowed.
                if (n > max - out.size()) {
                    throw new IOException("Receipt exceeds the allowed size.");
                }
                out.write(buffer, 0, n);
            }
            if (out.size() == 0) {
                throw new IOException("Receipt is empty.");
            }
            return out.toByteArray();
        }
    }

    public static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder();
            for (byte b : digest) {
                // b & 255 formats each byte unsigned and %02x pads it, so 32 digest bytes become
                // 64 lowercase hex characters.
                out.append(String.format(Locale.US, "%02x", b & 255));
            }
            return out.toString();
        } catch (Exception e) {
            // The checked exception is rethrown unchecked so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    public static void payload(String mime, byte[] data) {
        if (!mime(mime) || data == null || data.length == 0 || data.length > UPLOAD_MAX) {
            throw new IllegalArgumentException("Receipt must be a JPEG, PNG or PDF of at most 1 MiB.");
        }
    }
}
