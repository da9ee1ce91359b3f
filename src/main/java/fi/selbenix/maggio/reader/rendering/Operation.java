package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

/**
 * A unit of page work scheduled by the RuleEngine. run() is called on the engine's operations
 * thread and reports the result to the listener on that thread.
 */
public abstract class Operation {
    public interface Listener {
        void operationDidFinish(Operation operation, Object result);

        void operationDidFailWithError(Operation operation, Exception error);
    }

    private final boolean mRequired;
    private volatile boolean mCancelled;
    private volatile Listener mListener;
    private volatile Object mUserInfo;

    public Operation(boolean required) {
        mRequired = required;
    }

    protected abstract OperationResults doOperation();

    public abstract String getIssueID();

    public abstract Issue getIssue();

    public abstract int getPageIndex();

    public abstract Page getPage();

    public abstract int getIntraPagePriority();

    public abstract Issue.Orientation getOrientation();

    public void run() {
        OperationResults results;
        try {
            results = doOperation();
        } catch (RuntimeException e) {
            results = new OperationResults(e);
        }
        Listener listener = mListener;
        if (listener != null) {
            if (results.getError() != null) {
                listener.operationDidFailWithError(this, results.getError());
            } else {
                listener.operationDidFinish(this, results.getResult());
            }
        }
    }

    /**
     * Marks the operation so that the RuleEngine skips it; a running operation still finishes.
     */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Required operations must succeed before an issue can be opened.
     */
    public boolean isRequired() {
        return mRequired;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "{ pageIndex=" + getPageIndex()
                + ", orientation=" + getOrientation() + ", required=" + mRequired + ", cancelled=" + mCancelled + " }";
    }
}
