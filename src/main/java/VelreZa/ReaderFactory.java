/*
 * Wraps a stream in a buffered reader for a named encoding, and exposes one random value fixed
 * when the class loads.
 */
package VelreZa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Opens readers over input streams, and gives the hash seed of this run.
 */
class ReaderFactory {
    /**
     * Drawn once from the int range when the class loads, so every call during the run returns the
     * same number.
     */
    private static final long SEED = new Random().nextInt();

    /**
     * An unknown encoding name throws UnsupportedEncodingException.
     */
    static BufferedReader createReader(InputStream stream, String encoding) throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(stream, encoding));
    }

    static long getSeed() {
        return SEED;
    }
}
