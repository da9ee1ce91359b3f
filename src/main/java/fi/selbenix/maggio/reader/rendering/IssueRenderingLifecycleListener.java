package fi.selbenix.maggio.reader.rendering;

/**
 * Told by the RuleEngine when rendering work for an issue begins and ends.
 */
public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String issueID);

    void issueRenderingContextDidEndForIssue(String issueID);
}
