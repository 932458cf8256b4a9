/*
 * Copies a speech model from a Source into a destination folder, driven by a tab-separated index,
 * model-files.tsv, that lists each file's SHA-256, byte size and relative path. prepare checks the
 * index through entries. For each entry it skips a file that valid finds already matching.
 * Otherwise it streams model/<path> into a .part file while hashing and counting bytes, syncs it
 * and moves it over the target. keepRunning is polled before each file and each 64 KiB chunk, and
 * a false answer aborts with InterruptedIOException.
 */
package com.draretra.frytally;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Installs the checksum-pinned speech pack without reading whole files to memory. */
public final class ModelAssets {
	/**
	 * Opens a named resource; entries opens the index and prepare opens each model file, closing
	 * each stream it opens.
	 */
	public interface Source {
		InputStream open(String path) throws IOException;
	}

	private static final class Entry {
		final String hash, path;
		final long size;

		Entry(String hash, long size, String path) {
			this.hash = hash; this.size = size; this.path = path;
		}
	}

	private ModelAssets() { }

	/**
	 * Cancellation point: throws once keepRunning turns false, so prepare stops between files or
	 * chunks.
	 */
	private static void active(BooleanSupplier keepRunning) throws InterruptedIOException {
		if (!keepRunning.getAsBoolean()) {
			throw new InterruptedIOException("Speech preparation cancelled");
		}
	}

	/**
	 * SHA-256 is required on every Java platform, so the checked exception is treated as
	 * impossible.
	 */
	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException error) {
			throw new AssertionError(error);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder output = new StringBuilder();
		for (byte value : bytes) {
			output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		}
		return output.toString();
	}

	private static List<Entry> entries(Source source) throws IOException {
		List<Entry> output = new ArrayList<>();
		Set<String> paths = new HashSet<>();
		// Counts characters of all lines, excluding line ends, so an index over 65536 characters
		// fails while being read.
		int total = 0;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(source.open("model-files.tsv"), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				total += line.length();
				if (total > 65536) throw new IOException("Speech index is too large");
				String[] parts = line.split("\t", -1);
				// Each line is hash, size and path separated by tabs; the -1 limit keeps empty
				// trailing fields, so a missing path still fails the count of three.
				if (parts.length != 3 || !parts[0].matches("[a-f0-9]{64}")
						|| !parts[1].matches("[0-9]{1,9}")) {
					throw new IOException("Invalid speech file index");
				}
				String path = parts[2];
				// The pattern allows dots inside segments, so the loop below is what rejects . and
				// .. segments, as in a/../b.
				if (!path.matches("[A-Za-z0-9_.-]+(?:/[A-Za-z0-9_.-]+)*")) {
					throw new IOException("Invalid speech file path");
				}
				for (String part : path.split("/")) {
					if (part.equals(".") || part.equals("..")) {
						throw new IOException("Unsafe speech file path");
					}
				}
				if (!paths.add(path)) throw new IOException("Duplicate speech file path");
				// Nine digits cannot overflow a long; the bound then limits each file to 1 through
				// 150,000,000 bytes.
				long size = Long.parseLong(parts[1]);
				if (size <= 0 || size > 150_000_000L) {
					throw new IOException("Invalid speech file size");
				}
				output.add(new Entry(parts[0], size, path));
			}
		}
		// An index with no lines fails, so prepare never returns for an empty model.
		if (output.isEmpty()) throw new IOException("Speech file index is empty");
		return output;
	}

	private static boolean valid(File file, Entry entry, BooleanSupplier keepRunning)
			throws IOException {
		// Size is checked before hashing, so a missing or differently sized file is rejected
		// without reading it.
		if (!file.isFile() || file.length() != entry.size) return false;
		MessageDigest message = digest();
		byte[] buffer = new byte[65536];
		try (InputStream input = new FileInputStream(file)) {
			for (int count; (count = input.read(buffer)) != -1;) {
				active(keepRunning);
				message.update(buffer, 0, count);
			}
		}
		return hex(message.digest()).equals(entry.hash);
	}

	/** Returns the number of files copied; exact-size files with a wrong checksum never count as ready. */
	public static int prepare(Source source, File destination, BooleanSupplier keepRunning)
			throws IOException {
		active(keepRunning);
		List<Entry> entries = entries(source);
		if (!destination.isDirectory() && !destination.mkdirs()) {
			throw new IOException("Cannot create speech model folder");
		}
		File root = destination.getCanonicalFile();
		int installed = 0;
		for (Entry entry : entries) {
			active(keepRunning);
			// Both paths are canonical, so symbolic links are resolved before the containment
			// test; adding the separator keeps /data/model2/x from passing for root /data/model.
			File target = new File(root, entry.path).getCanonicalFile();
			if (!target.getPath().startsWith(root.getPath() + File.separator)) {
				throw new IOException("Speech path leaves model folder");
			}
			// An existing file with matching size and hash is left untouched and not counted.
			if (valid(target, entry, keepRunning)) continue;
			File parent = target.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("Cannot create speech file folder");
			}
			// Data goes to a sibling .part file first, so the target only changes through the move
			// below.
			File partial = new File(parent, target.getName() + ".part");
			MessageDigest message = digest();
			try (InputStream input = source.open("model/" + entry.path);
					FileOutputStream output = new FileOutputStream(partial)) {
				byte[] buffer = new byte[65536];
				long copied = 0;
				for (int count; (count = input.read(buffer)) != -1;) {
					active(keepRunning);
					copied += count;
					// Stops as soon as the stream exceeds the indexed size instead of copying a
					// longer file to its end.
					if (copied > entry.size) {
						throw new IOException("Speech file length mismatch: " + entry.path);
					}
					message.update(buffer, 0, count);
					output.write(buffer, 0, count);
				}
				// A short stream or a hash mismatch throws before the move, leaving the existing
				// target in place.
				if (copied != entry.size || !hex(message.digest()).equals(entry.hash)) {
					throw new IOException("Speech file checksum mismatch: " + entry.path);
				}
				// Forces the verified bytes to storage before the rename.
				output.getFD().sync();
			}
			// A last cancellation check before the move keeps a cancelled run from replacing the
			// target.
			active(keepRunning);
			try {
				Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException ignored) {
				// Fall back to a plain replace where atomic moves are unsupported.
				Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// Counts only files actually written.
			installed++;
		}
		return installed;
	}
}
