package org.vosk;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Vosk's Model: Vosk is served for x86 only and no speech model can be had here. It
 * requires the installed placeholder speech pack and holds no acoustic model; Recognizer reads
 * words spelled in the PCM instead.
 */
public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path, "placeholder.txt").isFile()) {
            throw new IOException("Failed to create a model from " + path);
        }
    }

    /**
     * Empty here, while Vosk's close frees the native model.
     */
    @Override
    public void close() {
    }
}
