/*
 * Persists three strings (the ad selector script, its etag and the selector state), each in its
 * own file, and runs every disk read and write as a task on the background executor. Saves are
 * fire-and-forget: the caller gets no completion and no error report. Loads read on the background
 * executor and then post the result to the main executor, so completions run in the main
 * executor's context. Whether a save finishes before a later load reads the same file depends on
 * how the background executor orders its tasks.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.concurrent.Executor;

class SlotAdFiles {
    private final Executor mBackgroundExecutor;
    private final Executor mMainExecutor;

    /**
     * The three target files are fixed at construction; the etag file always goes with the
     * selector file, and loadAdSelector reads the two together.
     */
    private final File mAdSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;

    interface AdSelectorLoadCompletion {
        void onComplete(String slotAdSelector, String etag);
    }

    interface StringLoadCompletion {
        void onComplete(String param);
    }

    SlotAdFiles(Executor mainExecutor,
                Executor backgroundExecutor,
                File adSelectorFile,
                File etagFile,
                File stateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mAdSelectorFile = adSelectorFile;
        mEtagFile = etagFile;
        mStateFile = stateFile;
    }

    /**
     * Each write is queued as a separate background task; a null etag skips the etag write, so any
     * etag saved earlier stays on disk.
     */
    void saveAdSelector(String javascript, String etag) {
        Log.debug("Saving ad selector.");
        saveString(mAdSelectorFile, javascript);
        if(etag != null) {
            saveString(mEtagFile, etag);
        }
    }

    void loadAdSelector(final AdSelectorLoadCompletion completion) {
        Log.debug("Loading ad selector.");
        final File adSelectorFile = mAdSelectorFile;
        final File etagFile = mEtagFile;
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both files are read in the same background task, so the completion always
                // receives the script and etag as one pair, either of which may be null.
                final String slotAdSelector = Helpers.loadStringFromDisk(adSelectorFile);
                final String etag = Helpers.loadStringFromDisk(etagFile);
                // Only the result is handed back through the main executor, so the disk reads
                // above never run on the main executor.
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(slotAdSelector, etag);
                    }
                });
            }
        });
    }

    void saveState(String state) {
        Log.debug("Saving state.");
        saveString(mStateFile, state);
    }

    void loadState(StringLoadCompletion completion) {
        Log.debug("Loading state.");
        loadString(mStateFile, completion);
    }

    /**
     * Returns as soon as the write is queued, so the string may not be on disk yet when this
     * method returns.
     */
    private void saveString(final File file, final String string) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override public void run() {
                Helpers.saveStringToDisk(file, string);
            }
        });
    }

    /**
     * Reads on the background executor and delivers the result through the main executor, the same
     * two-step path as loadAdSelector.
     */
    private void loadString(final File file, final StringLoadCompletion completion) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override public void run() {
                final String result = Helpers.loadStringFromDisk(file);
                mMainExecutor.execute(new Runnable() {
                    @Override public void run() {
                        completion.onComplete(result);
                    }
                });
            }
        });
    }
}
