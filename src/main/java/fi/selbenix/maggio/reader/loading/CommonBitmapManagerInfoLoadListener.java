package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.model.Issue;

/**
 * Told when an issue's common bitmap store info (m2017 variant) is known.
 */
public interface CommonBitmapManagerInfoLoadListener {
    boolean isCommonBitmapManagerLoaded();

    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
}
