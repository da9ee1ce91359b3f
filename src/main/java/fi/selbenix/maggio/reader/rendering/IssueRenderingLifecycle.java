package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.richiekit.Log;

import java.io.File;

/**
 * Keeps the native common bitmap and palette managers for one issue alive between the begin and
 * end of its rendering context. They are created only if the common store info has loaded before
 * the context begins.
 */
public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {
    static {
        // The native renderer is needed by m2017 issues alone; without it the other issues work.
        try {
            System.loadLibrary("vpx");
            System.loadLibrary("maggio_native");
            MaggioGlobals.CANVAS.setNativeRendererLoaded(true);
        } catch (UnsatisfiedLinkError e) {
            Log.warn("Native renderer not available: " + e.getMessage());
        }
    }

    private boolean mCommonBitmapStoreInfoLoaded;
    private boolean mManagersCreated;
    String mCommonManagersFileIdentifier;
    private String mIssueID;

    /**
     * @param issueID Creates an issue rendering lifecycle that manages the native
     *                common bitmap and palette managers used for rendering VP9 pages.
     */
    public IssueRenderingLifecycle(String issueID) {
        mIssueID = issueID;
    }


    @Override
    public boolean isCommonBitmapManagerLoaded() {
        return mManagersCreated;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
        // Events for other issues are ignored.
        if (issue.getID().equals(mIssueID)) {
            mCommonBitmapStoreInfoLoaded = true;

            String commonStorePath = issue.getCommonBitmapStorePath();

            // A null common store path becomes an empty relative path, which keeps the identifier
            // under the issue base path.
            if (commonStorePath == null) {
                commonStorePath = "";
            }

            // The same identifier is used both to create and to invalidate the native managers. A
            // repeated info load for this issue overwrites it.
            mCommonManagersFileIdentifier = (new File(issue.getIssueBasePath(), commonStorePath)).getAbsolutePath();
        }
    }

    /**
     * Loads the native common bitmap manager for the given path.
     */
    public static native void loadCommonBitmapManager(String path);

    /**
     * Disposes the native common bitmap manager for the given path.
     */
    public static native void invalidateCommonBitmapManager(String path);

    /**
     * Creates the native common palette manager for the given path.
     */
    public static native void createCommonPaletteManager(String path);

    /**
     * Disposes the native common palette manager for the given path.
     */
    public static native void invalidateCommonPaletteManager(String path);

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        // A repeated begin does nothing until end runs. If begin arrives before the info has
        // loaded, nothing is created, and a later info load does not create the managers by
        // itself.
        if (issueID.equals(mIssueID) && mCommonBitmapStoreInfoLoaded && !mManagersCreated) {
            if (mCommonManagersFileIdentifier == null) {
                throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
            }

            loadCommonBitmapManager(mCommonManagersFileIdentifier);

            createCommonPaletteManager(mCommonManagersFileIdentifier);

            mManagersCreated = true;
        }
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        // End only tears down what begin created, using the identifier begin used.
        if (issueID.equals(mIssueID) && mCommonBitmapStoreInfoLoaded && mManagersCreated) {
            if (mCommonManagersFileIdentifier == null) {
                throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
            }

            invalidateCommonBitmapManager(mCommonManagersFileIdentifier);

            invalidateCommonPaletteManager(mCommonManagersFileIdentifier);

            mManagersCreated = false;
        }
    }
}
