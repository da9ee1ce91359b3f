/*
 * Decides what happens to a locally stored issue when the server reports it. isArchiveUpdated
 * compares the server's package version with the stored one. enforceUpdatePolicy either deletes
 * the local copy or restarts its download, depending on the stored process state. Both methods
 * read the shared Fields holder and throw IllegalStateException until configure has set it.
 * Resolver queries run on the calling thread, while downloader and directory cleanup work is
 * posted to the main looper.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.util.IOUtils;

public enum IssueArchiveUpdatePolicy {
    INSTANCE;

    /**
     * Set as one object by configure, so the context, ad manager and resolver are always read from
     * the same configuration.
     */
    private Fields mFields;

    public final void configure(Context context, AdManager adManager) {
        mFields = new Fields(context, adManager, context.getContentResolver());
    }

    final boolean isArchiveUpdated(RemoteIssue remoteIssue) {
        if (mFields == null) {
            throw new IllegalStateException("Instance not configured");
        }

        boolean archiveUpdated = false;

        Cursor cur = null;
        try {
            Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(remoteIssue.guid);
            cur = mFields.contentResolver.query(uri, UpdatePolicyQuery.PROJECTION, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                final int packageVersion = cur.getInt(UpdatePolicyQuery.PACKAGE_VERSION);
                // Only a strictly greater server version counts. For example, a stored 3 and a
                // server 4 give true, while equal versions or a missing row give false.
                archiveUpdated = remoteIssue.packageVersion > packageVersion;
            }
        } finally {
            IOUtils.close(cur);
        }
        return archiveUpdated;
    }

    public final void enforceUpdatePolicy(RemoteIssue remoteIssue) {
        if (mFields == null) {
            throw new IllegalStateException("Instance not configured");
        }

        Cursor cur = null;
        try {
            final Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(remoteIssue.guid);
            cur = mFields.contentResolver.query(uri, UpdatePolicyQuery.PROJECTION, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                final String processState = cur.getString(UpdatePolicyQuery.PROCESS_STATE);
                final String productTag = cur.getString(UpdatePolicyQuery.PRODUCT_TAG);
                final int id = cur.getInt(UpdatePolicyQuery.ISSUE_ID);

                // A null or unrecognised state fails all three equals checks and takes the restart
                // branch instead of being deleted.
                if ("READY".equals(processState) || "PAUSED".equals(processState) || "UNKNOWN".equals(processState)) {
                    deleteIssue(id, remoteIssue.guid);
                } else {
                    // The restart is posted to the main looper rather than run on the thread that
                    // did the query.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            IssueDownloader.INSTANCE.cancelAndRestartDownload(uri);
                        }
                    });
                }

                // notify the product tag uri
                mFields.contentResolver.notifyChange(LibraryContract.RemoteIssues.buildByProductTagUri(productTag), null, true);
            }
        } finally {
            IOUtils.close(cur);
        }
    }

    private void deleteIssue(final int issueId, String issueGuid) {
        if (mFields == null) {
            throw new IllegalStateException("Instance not configured");
        }

        // The process state is cleared at once, but the directory cleanup is queued. As a result,
        // the row reports no process state while its files may still exist.
        LibraryContract.RemoteIssues.clearProcessState(mFields.contentResolver, LibraryContract.RemoteIssues.buildRemoteIssueUri(issueGuid));

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Librarian.cleanIssueDownloadDir(mFields.context, String.valueOf(issueId), mFields.adManager);
            }
        });
    }

    /**
     * The index constants below must follow the column order of PROJECTION.
     */
    private interface UpdatePolicyQuery {
        String[] PROJECTION = {
            "package_version",
            "process_state",
            "product_tag",
            "id"
        };
        int PACKAGE_VERSION = 0;
        int PROCESS_STATE = 1;
        int PRODUCT_TAG = 2;
        int ISSUE_ID = 3;
    }

    private static class Fields {
        private final Context context;
        private final AdManager adManager;
        private final ContentResolver contentResolver;

        Fields(Context context, AdManager adManager, ContentResolver contentResolver) {
            this.context = context;
            this.adManager = adManager;
            this.contentResolver = contentResolver;
        }
    }
}
