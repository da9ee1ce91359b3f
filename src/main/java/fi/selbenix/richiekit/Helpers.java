/*
 * Static helpers for file I/O, raw resources, display metrics, gzip, JSON and intent checks. Most
 * wrappers catch every exception, log it and report failure as null or false, so callers must
 * check the return value; unzip is the one that throws. Several build on each other: the JSON
 * loaders read through loadStringFromDisk, saveStringToDisk goes through saveBytesToDisk,
 * deleteDirectoryInBackground retries deleteDirectory, and getDisplayDensityScale reuses
 * convertDpToPixels. No state is kept between calls.
 */
package fi.selbenix.richiekit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers
{
    public static String loadStringFromDisk(File file)
    {
        String result = null;

        try
        {
            Log.debug("Loading " + file.getPath());
            // Without a charset argument Commons IO decodes with the platform default encoding; a
            // missing or unreadable file yields null rather than an exception.
            result = FileUtils.readFileToString(file);
        } catch (Exception ex)
        {
            Log.debug(ex.toString());
        }

        return result;
    }

    public static byte[] loadBytesFromDisk(File file)
    {
        byte[] result = null;

        try
        {
            Log.debug("Loading " + file.getPath());
            result = FileUtils.readFileToByteArray(file);
        } catch (Exception ex) {
            Log.debug(ex);
        }

        return result;
    }

    public static boolean saveStringToDisk(File file, String filetext)
    {
        // getBytes() also uses the platform default charset, matching loadStringFromDisk on the
        // same device; a null string throws here, before the try in saveBytesToDisk is reached.
        return saveBytesToDisk(file, filetext.getBytes());
    }

    public static boolean saveBytesToDisk(File file, byte[] bytes)
    {
        boolean succeeded = false;

        // AtomicFile writes to a separate new file and only finishWrite replaces the target, so a
        // failure part-way leaves the previous contents in place.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream fos = null;

        try
        {
            Log.debug("Saving to " + file.getPath());
            fos = atomicFile.startWrite();
            fos.write(bytes);
            atomicFile.finishWrite(fos);
            succeeded = true;
        } catch (Exception ex)
        {
            Log.error(ex);
            // failWrite discards the partial new file; its own failure is only logged, so the
            // method still returns false.
            try {
                atomicFile.failWrite(fos);
            }
            catch (Exception ex2) {
                Log.error(ex2);
            }
        }

        return succeeded;
    }

    public static boolean deleteDirectory(File directory)
    {
        boolean succeeded = false;

        try
        {
            Log.debug("Deleting directory " + directory.getPath());
            FileUtils.deleteDirectory(directory);
            succeeded = true;
        } catch (Exception ex)
        {
            Log.debug(ex.toString());
        }

        return succeeded;
    }

    /**
     * Renames the directory to a unique name under tempRootDir so its path is free at once, then
     * deletes the renamed copy on the executor. renameTo can fail, for example across file
     * systems, and then the directory is deleted on the calling thread instead.
     */
    public static final void deleteDirectoryInBackground(final File directory, final File tempRootDir, final Executor executor) {
        try {
            // createTempFile reserves a unique name by creating an empty file; deleting it frees
            // that name as the rename target.
            final File uniquedTempDest = File.createTempFile("directory", "", tempRootDir);
            uniquedTempDest.delete();
            boolean renamed = directory.renameTo(uniquedTempDest);

            if (renamed) {
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        int i = 0;
                        // At most three attempts, each failure logged; deleteDirectory turns
                        // exceptions into false, so the loop never throws.
                        while (i < 3 && !deleteDirectory(uniquedTempDest)) {
                            i++;
                            Log.error("Failed deleting directory '" + uniquedTempDest + "'.");
                        }
                    }
                });
            }
            else {
                Log.error("Moving directory to temp location failed. Directory '" + directory.getAbsolutePath() + "', temp location '" + uniquedTempDest.getAbsolutePath() + "'.");
                // Fallback deletes in place, blocking the caller, with the same three-attempt
                // limit.
                int i = 0;
                while (i < 3 && !deleteDirectory(directory)) {
                    i++;
                    Log.error("Failed deleting directory '" + directory.getAbsolutePath() + "'.");
                }
            }
        } catch (Exception ex) {
            Log.error("Deleting directory failed.", ex);
        }
    }

    public static String loadRawStringResource(Context context, int resourceId)
    {
        String result = null;

        // openRawResource sits outside the try, so an unknown id throws
        // Resources.NotFoundException to the caller instead of returning null.
        InputStream inputStream =
                context.getResources().openRawResource(resourceId);
        BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder sb = new StringBuilder();
        String line = null;

        try
        {
            // readLine strips each terminator and the loop appends "\n" after every line, so \r\n
            // endings become \n and a resource without a final newline gains one: "a\r\nb" reads
            // back as "a\nb\n".
            while ((line = bufferedReader.readLine()) != null)
            {
                sb.append(line);
                sb.append("\n");
            }
            result = sb.toString();
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
        finally
        {
            // Closing the reader also closes the resource stream underneath it.
            IOUtils.closeQuietly(bufferedReader);
        }

        return result;
    }

    public static boolean copyFile(File source, File destination)
    {
        boolean succeeded = false;

        try
        {
            Log.debug("Copying " + source.getPath() + " to " +
                    destination.getPath());
            FileUtils.copyFile(source, destination);
            succeeded = true;
        } catch (Exception ex)
        {
            Log.debug(ex.toString());
        }

        return succeeded;
    }

    public static boolean copyDirectory(File source, File destination)
    {
        boolean succeeded = false;

        try
        {
            Log.debug("Copying directory " + source.getPath() + " to " +
                    destination.getPath());
            FileUtils.copyDirectory(source, destination);
            succeeded = true;
        } catch (Exception ex)
        {
            Log.debug(ex.toString());
        }

        return succeeded;
    }

    public static long getDateAsSeconds()
    {
        return getDateAsSeconds(new Date());
    }

    public static long getDateAsSeconds(Date date)
    {
        // Whole seconds since the epoch; integer division truncates, e.g. 1999 ms gives 1.
        return date.getTime() / 1000;
    }

    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        if (packageManager == null) {
            return false;
        } else {
            List<ResolveInfo> list =
                    packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            // True when at least one activity can handle the intent with the default category; a
            // missing package manager counts as unavailable.
            return list.size() > 0;
        }
    }

    public static float getDisplayDensityScale(Context context)
    {
        // applyDimension multiplies dp by the density factor, so converting 1 dp returns the
        // factor itself, e.g. 2.0 on a screen whose density is 2.
        return convertDpToPixels(context, 1f);
    }

    public static float getDeviceDpi(Context context)
    {
        float result = 0f;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Averages the physical horizontal and vertical dpi the device reports, which can differ
        // from the density factor used by convertDpToPixels.
        result = (metrics.xdpi + metrics.ydpi) / 2f;

        return result;
    }

    public static float getDisplayDpiScale(Context context)
    {
        float result = 0f;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float standardDpi = 160f;
        // Same average divided by the 160 dpi baseline, e.g. xdpi 320 and ydpi 330 give 325 / 160
        // = 2.03125.
        result = ((metrics.xdpi + metrics.ydpi) / 2f) / standardDpi;

        return result;
    }

    public static float convertDpToPixels(Context context, float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static IntSize getDisplayResolution(Context context)
    {
        // A fresh IntSize each call, filled with the current pixel width and height.
        IntSize result = new IntSize(0, 0);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        result.setSize(metrics.widthPixels, metrics.heightPixels);

        return result;
    }

    public static byte[] getGzippedBytes(byte[] bytes)
    {
        // A null array or any compression failure leaves result null.
        byte[] result = null;

        ByteArrayOutputStream bos = null;
        GZIPOutputStream gz = null;
        try
        {
            bos = new ByteArrayOutputStream();
            gz = new GZIPOutputStream(bos);
            gz.write(bytes);
            gz.flush();
            // close writes the gzip trailer, so it has to come before toByteArray; flush alone
            // leaves the output incomplete.
            gz.close();

            result = bos.toByteArray();
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
        finally
        {
            if (gz != null)
            {
                try
                {
                    // Runs again after the close above; it matters when write failed and the
                    // stream is still open.
                    gz.close();
                }
                catch (Exception ex)
                {
                    Log.error(ex);
                }
            }

            // closing gz closes "bos" as well
        }

        return result;
    }

    public static JSONObject loadJsonObject(File file)
    {
        JSONObject result = null;

        // Returns null, with a warning, when the file is missing, cannot be read or does not hold
        // a JSON object; a file holding a top-level array fails the parse here.
        if (file.exists())
        {
            String rawString = loadStringFromDisk(file);

            if (rawString == null)
            {
                Log.warn("Could not load file: " + file.toString());
            }
            else
            {
                try
                {
                    result = new JSONObject(rawString);
                } catch (JSONException ex)
                {
                    Log.warn("Could not parse JSON from file: " + file);
                    Log.warn(ex);
                }
            }
        }
        else
        {
            Log.warn("File does not exist: " + file.toString());
        }

        return result;
    }

    public static JSONArray loadJsonArray(File file)
    {
        JSONArray result = null;

        // Mirror of loadJsonObject for a top-level array; a file holding an object fails the
        // parse.
        if (file.exists())
        {
            String rawString = loadStringFromDisk(file);

            if (rawString == null)
            {
                Log.warn("Could not load file: " + file.toString());
            }
            else
            {
                try
                {
                    result = new JSONArray(rawString);
                } catch (JSONException ex)
                {
                    Log.warn("Could not parse JSON from file: " + file);
                    Log.warn(ex);
                }
            }
        }
        else
        {
            Log.warn("File does not exist: " + file.toString());
        }

        return result;
    }

    /**
     * Unpacks the zip stream into the directory and closes the stream. Unlike the helpers above it
     * throws; returns the number of files unpacked.
     */
    public static int unzip(InputStream in, File destination) throws IOException
    {
        int files = 0;
        try (ZipInputStream zip = new ZipInputStream(in))
        {
            // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" maps to
            // a path outside destination and is rejected below.
            String destinationPath = destination.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                File file = new File(destination, entry.getName());
                String filePath = file.getCanonicalPath();
                // Appending the separator keeps a sibling such as "out2" from passing as inside
                // "out"; an entry resolving to destination itself is allowed. A rejection ends the
                // unzip and leaves files already written on disk.
                if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPath + File.separator))
                {
                    throw new IOException("Zip entry outside destination directory: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    // Directory entries create folders but are not counted.
                    file.mkdirs();
                    continue;
                }
                // Parents are created because an archive may list files without their directory
                // entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file))
                {
                    // Copies only the current entry, since ZipInputStream reports end of stream at
                    // the entry's end; zip stays open for the next getNextEntry.
                    IOUtils.copy(zip, out);
                }
                files++;
            }
        }
        return files;
    }
}
