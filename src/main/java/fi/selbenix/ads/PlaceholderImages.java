package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;

/**
 * An ad's placeholder image is placeholder-portrait.png or placeholder-landscape.png in the ad's
 * directory.
 */
class PlaceholderImages {

    static Bitmap getPlaceholderImage(String identifier, File containerDir, boolean portrait) {
        File image = new File(new File(containerDir, identifier), portrait ? "placeholder-portrait.png" : "placeholder-landscape.png");
        return image.exists() ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null;
    }

    /** The largest rect of the image's aspect ratio that fits the view bounds, centred in them. */
    static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect viewBounds) {
        float scale = Math.min((float) viewBounds.width() / placeholderImage.getWidth(),
                (float) viewBounds.height() / placeholderImage.getHeight());
        int width = Math.round(placeholderImage.getWidth() * scale);
        int height = Math.round(placeholderImage.getHeight() * scale);
        int left = viewBounds.left + (viewBounds.width() - width) / 2;
        int top = viewBounds.top + (viewBounds.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
