package fi.selbenix.maggio.reader.loading;

import java.io.InputStream;

/**
 * Turns downloaded issue data (metadata XML, archive) into its plain form, e.g. by decrypting it.
 * Each call starts from the beginning of the data.
 */
public interface DataProcessor {
    /**
     * Processes the whole payload given as one chunk.
     */
    byte[] processOnlyChunk(byte[] data);

    /**
     * Streaming use: returns a stream that reads the processed form of the given stream.
     */
    InputStream processStream(InputStream in);
}
