/*
 * Deletes leftover files from obsolete model directories under a root, touching only the names
 * listed in GENERATED and their ".part" variants, then tries to remove each directory. Symbolic
 * links are refused at the root, directory and file level, and all I/O and security errors are
 * swallowed.
 */
package com.draretra.frytally;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Removes only known generated files from obsolete model directories. */
public final class ObsoleteModelCleanup {
    /**
     * In each row the first entry is a directory name and the rest are file names inside it.
     */
    private static final String[][] GENERATED = {{
            "sherpa-asr-en20m-2023-02-17",
            "encoder-epoch-99-avg-1.int8.onnx",
            "decoder-epoch-99-avg-1.onnx",
            "joiner-epoch-99-avg-1.int8.onnx",
            "tokens.txt"
    }, {
            "sherpa-kws-2025-12-20",
            "encoder-epoch-13-avg-2-chunk-8-left-64.int8.onnx",
            "decoder-epoch-13-avg-2-chunk-8-left-64.onnx",
            "joiner-epoch-13-avg-2-chunk-8-left-64.int8.onnx",
            "tokens.txt",
            "en.phone",
            "approved-keywords.txt"
    }};

    private ObsoleteModelCleanup() {}

    public static void run(File modelRoot) {
        try {
            Path root = modelRoot.toPath();
            if (Files.isSymbolicLink(root)
                    || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            // Canonical path, so resolved directories sit under the real root.
            Path canonicalRoot = modelRoot.getCanonicalFile().toPath();
            for (String[] files : GENERATED) {
                Path directory = canonicalRoot.resolve(files[0]);
                if (Files.isSymbolicLink(directory)
                        || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                // Starts at 1 to skip the directory name.
                for (int index = 1; index < files.length; index++) {
                    remove(directory.resolve(files[index]));
                    remove(directory.resolve(files[index] + ".part"));
                }
                try {
                    // Deleting a nonempty directory fails, so one holding any unlisted file
                    // survives.
                    Files.delete(directory);
                } catch (IOException | SecurityException ignored) {
                    // Directory is absent, nonempty, or contains other data.
                }
            }
        } catch (IOException | SecurityException ignored) {
            // Cleanup is best effort.
        }
    }

    /**
     * Deletes only a regular, non-link file; a missing file fails the check and is skipped.
     */
    private static void remove(Path file) {
        try {
            if (!Files.isSymbolicLink(file)
                    && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(file);
            }
        } catch (IOException | SecurityException ignored) {
            // Cleanup is best effort.
        }
    }
}
