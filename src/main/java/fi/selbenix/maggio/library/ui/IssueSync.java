package fi.selbenix.maggio.library.ui;

/**
 * Implemented by the activity that hosts the settings page; it syncs the issues again, for example
 * with the purchase details of a restore.
 */
public interface IssueSync {
    void syncIssues(String purchaseDetails);
}
