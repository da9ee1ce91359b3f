/*
 * Base for response parsers. A subclass fills a list of content-provider operations from a UTF-8
 * reader, and parseAndApply then applies that whole list in one applyBatch call on the library
 * authority.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import fi.selbenix.maggio.library.provider.LibraryContract;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Parses a response into provider operations and applies them as one batch.
 */
public abstract class AbstractHandler {
    protected final ContentResolver mResolver;

    public AbstractHandler(ContentResolver resolver) {
        mResolver = resolver;
    }

    public void parseAndApply(InputStream in) throws IOException {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        parse(new InputStreamReader(in, StandardCharsets.UTF_8), batch);
        // Parsing finishes before anything in the batch is applied, so an IOException from parse
        // applies none of it; provider errors are rethrown as IOException, which leaves callers
        // one exception type to handle.
        try {
            mResolver.applyBatch(LibraryContract.CONTENT_AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            throw new IOException("applying the batch failed", e);
        }
    }

    protected abstract void parse(Reader reader, ArrayList<ContentProviderOperation> batch) throws IOException;
}
