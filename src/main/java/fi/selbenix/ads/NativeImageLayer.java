/*
 * Shows one image file as a full-size layer of a native ad. The image is decoded off the main
 * thread on a caller-supplied executor and bounded by the display size in the requested
 * orientation. When an orientation is required, the view hides itself through alpha whenever its
 * own size has the other orientation. Disposal clears the image and keeps a pending decode result
 * from being shown.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.widget.ImageView;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.maggio.reader.cache.BitmapUtils;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {

    private final IntSize mMaxImageSize;
    private final int mRequiredOrientation;

    private boolean mDisposed;

    public NativeImageLayer(Context context, final String imagePath, int scaleType, int requiredOrientation, Executor executor) {
        super(context);

        mRequiredOrientation = requiredOrientation;

        // Example: on a 1080x1920 display, landscape gives 1920x1080, portrait gives 1080x1920,
        // and no required orientation gives 1080x1080 so the bound fits either way.
        IntSize displayResolution = Helpers.getDisplayResolution(context);
        final int smallerLength = Math.min(displayResolution.width, displayResolution.height);
        final int biggerLength = Math.max(displayResolution.width, displayResolution.height);

        switch (mRequiredOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mMaxImageSize = new IntSize(biggerLength, smallerLength);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mMaxImageSize = new IntSize(smallerLength, biggerLength);
                break;
            default:
                mMaxImageSize = new IntSize(smallerLength, smallerLength);
                break;
        }

        setAdjustViewBounds(true);

        // 1 means crop to fill the view; any other value fits the whole image inside it.
        if (scaleType == 1) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        loadImage(imagePath, executor);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mRequiredOrientation != Configuration.ORIENTATION_UNDEFINED) {
            int orientation;
            // A square view counts as portrait.
            if (w > h) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }

            if (orientation == mRequiredOrientation) {
                // Alpha hides the layer but keeps it laid out, so it reappears when the size
                // changes back.
                setAlpha(1);
            } else {
                setAlpha(0);
            }
        }
    }

    @Override
    public void dispose() {
        setImageDrawable(null);
        mDisposed = true;
    }

    private void loadImage(final String imagePath, Executor executor) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                // Checked here to skip decoding for a layer that is already disposed, and again in
                // onPostExecute so a late result is never shown.
                if (!mDisposed) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    // Try bitmap
                    File file = new File(imagePath);
                    // A missing file leaves the bitmap null, and the layer stays empty.
                    if (file.exists()) {
                        bitmap = BitmapUtils.decodeSampledBitmapFromFile(file.getAbsolutePath(), mMaxImageSize.width, mMaxImageSize.height, null, null);
                    }
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!mDisposed && bitmap != null) {
                    setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(executor);

    }
}
