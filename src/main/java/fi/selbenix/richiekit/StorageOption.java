/*
 * Chooses between internal and external storage and detects whether removable external storage
 * exists. Each constant maps to a fixed integer and back, and availableStorageOptions offers
 * EXTERNAL only when sdCardFilesDir finds a card directory.
 */
package fi.selbenix.richiekit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    private static final int INT_INTERNAL = 0;
    private static final int INT_EXTERNAL = 1;

    /**
     * Returns 0 for INTERNAL and 1 for EXTERNAL; enumValue is its inverse.
     */
    public int integerValue() {
        int value = 0;

        switch (this) {
        case INTERNAL:
            value = INT_INTERNAL;
            break;
        case EXTERNAL:
            value = INT_EXTERNAL;
            break;
        default:
            throw new IllegalStateException("Unknown value");
        }

        return value;
    }

    public static StorageOption enumValue(int value) {
        StorageOption option = INTERNAL;

        switch (value) {
        case INT_INTERNAL:
            option = INTERNAL;
            break;
        case INT_EXTERNAL:
            option = EXTERNAL;
            break;
        default:
            // Any integer other than 0 or 1 throws, so stored values must come from integerValue.
            throw new IllegalArgumentException("Unknown value");
        }

        return option;
    }

    @SuppressWarnings("ConstantConditions")
    public static StorageOption[] availableStorageOptions(Context context) {
        // INTERNAL is always offered; EXTERNAL only when a card directory is found.
        final boolean noExternalStorage = (sdCardFilesDir(context) == null);

        if (noExternalStorage) {
            return new StorageOption[]{INTERNAL};
        }

        return new StorageOption[]{INTERNAL, EXTERNAL};
    }

    /**
     * @return The external storage root for the app to store its files to (if any) ,<b>OR</b> {@code
     * null} if there is no external storage (for example user has no SD card).
     */
    public static File sdCardFilesDir(Context context) {
        // Below API 19 getExternalFilesDirs is unavailable, so fixed candidate paths are probed
        // and the first existing writable one is returned as is, a card root rather than an app
        // folder.
        if (Build.VERSION.SDK_INT < 19) {
            for (String path : knownSdCardPaths()) {
                final File f = new File(path);
                if (f.exists() && f.canWrite()) {
                    return f;
                }
            }
            return null;
        }

        // One entry per storage volume; entries can be null for volumes that are not available,
        // hence the null check.
        final File[] dirs = context.getExternalFilesDirs(null);

        for (File dir : dirs) {
            if (dir != null) {
                // Android 5.0 introduces a way to find that out.
                boolean isSdCard;
                if (Build.VERSION.SDK_INT >= 21) {
                    // From API 21 only a removable, non-emulated volume counts as a card.
                    final boolean removable = Environment.isExternalStorageRemovable(dir);
                    final boolean emulated = Environment.isExternalStorageEmulated(dir);
                    isSdCard = (removable && !emulated);
                }
                else {
                    // On API 19 and 20 any path without "/emulated/" is taken as a card.
                    isSdCard = !dir.getAbsolutePath().contains("/emulated/");
                }

                if (isSdCard) {
                    // The first matching volume wins.
                    return dir;
                }
            }
        }

        // No volume qualified, for example on a device with only emulated storage.
        return null;
    }

    /**
     * Get a list of known external SD card paths, used below KitKat.
     *
     * @return A list of external SD card paths.
     */
    @SuppressLint("SdCardPath")
    private static String[] knownSdCardPaths() {
        return new String[]{
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd",
                "/storage/extSdCard"
        };
    }
}
