package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.io.InputStream;

/**
 * Leaves data as it is: issues of preview builds come unencrypted.
 */
public enum NoOpDataProcessor implements DataProcessor {
    INSTANCE;

    @Override
    public byte[] processOnlyChunk(byte[] data) {
        return data;
    }

    @Override
    public InputStream processStream(InputStream in) {
        return in;
    }
}
