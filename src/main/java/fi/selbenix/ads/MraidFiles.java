/*
 * Manages the on-disk MRAID script. The current file is named version plus suffix inside a base
 * directory. Other files in that directory with the same suffix are deleted, and script text is
 * written to the current file. For example, version "3.0" with suffix ".mraid.js" gives the file
 * "3.0.mraid.js".
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FilenameFilter;

class MraidFiles
{
    private final String mFilenameSuffix;
    private final File mBaseDirectory;
    private final File mMraidFile;

    public MraidFiles(File baseDirectory, String mraidVersion, String filenameSuffix)
    {
        mBaseDirectory = baseDirectory;
        mMraidFile = new File(baseDirectory, mraidVersion + filenameSuffix);
        mFilenameSuffix = filenameSuffix;
    }

    public File getMraidFile()
    {
        return mMraidFile;
    }

    public void removeOldMraidFiles()
    {
        File[] files = mBaseDirectory.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File file, String filename)
            {
                // Every file ending with the suffix matches, including the current one, which the
                // loop below skips.
                return filename.endsWith(mFilenameSuffix);
            }
        });

        // listFiles returns null when the directory does not exist or cannot be read.
        if (files == null || files.length <= 0) {
            return;
        }

        for (File file : files) {
            if (file.getName().equals(mMraidFile.getName())) {
                continue;
            }

            Log.debug("Deleting old MRAID file: " + file.getName());
            // A failed delete is only logged, and the loop goes on to the remaining files.
            if (!file.delete()) {
                Log.error("Could not delete file: " + file.getName());
            }
        }
    }

    public void saveMraid(String mraid)
    {
        Helpers.saveStringToDisk(mMraidFile, mraid);
    }
}
