package fi.selbenix.maggio.reader.rendering;

/**
 * The outcome of an Operation: a result, or the error that stopped it.
 */
public class OperationResults {
    private final Object mResult;
    private final Exception mError;

    public OperationResults(Object result) {
        mResult = result;
        mError = null;
    }

    public OperationResults(Exception error) {
        mResult = null;
        mError = error;
    }

    public Object getResult() {
        return mResult;
    }

    public Exception getError() {
        return mError;
    }
}
