/*
 * Builds a native ad as a black frame of stacked layers read from the ad config's "layers" array.
 * Image entries become full-size NativeImageLayer children, while link entries become tap targets
 * kept outside the view tree. When a finger lifts, the touch point is hit-tested against the link
 * layers and the first match is reported to the Listener. Image layers are laid out to this view's
 * full bounds and released through dispose.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout {

    /**
     * Link layers are not views; only processTap consults them, in config order.
     */
    private final List<NativeLinkLayer> mLinks = new ArrayList<>();
    private final List<NativeContentLayer> mContentLayers = new ArrayList<>();
    private final Listener mListener;

    public NativeView(Context context, Ad ad, JSONObject adConfig, Listener listener, Executor executor) {
        super(context);

        mListener = listener;

        setBackgroundColor(0xFF000000);

        setupLayers(ad, adConfig, executor);
        setupTapListener();
    }

    /**
     * Only image layers are released here; link layers hold no view.
     */
    public void dispose() {
        for (NativeContentLayer layer: mContentLayers) {
            layer.dispose();
        }
    }

    private void setupLayers(Ad ad, JSONObject adConfig, Executor executor) {
        try {
            // A missing "layers" array, a non-object entry or an entry without "type" ends parsing
            // at that point, and layers added before it stay.
            JSONArray layers = adConfig.getJSONArray("layers");

            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                String type = layer.getString("type");

                if ("image".equals(type)) {
                    addImageLayer(layer, ad, executor);
                } else if ("link".equals(type)) {
                    addLinkLayer(layer);
                } else {
                    // Unknown types are logged and skipped without stopping the loop.
                    Log.warn("Native ad layer type not supported - " + type);
                }
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config");
        }

        requestLayout();
    }

    private void addImageLayer(JSONObject layer, Ad ad, Executor executor) {
        try {
            int scaleType;

            if (layer.has("scaleType")) {
                String scaleTypeJsonValue = layer.getString("scaleType");

                // "aspect-fit" maps to 0, which the image layer shows with FIT_CENTER; any other
                // value, or no value, maps to 1 for CENTER_CROP.
                if ("aspect-fit".equals(scaleTypeJsonValue)) {
                    scaleType = 0;
                } else if ("aspect-fill".equals(scaleTypeJsonValue)) {
                    scaleType = 1;
                } else {
                    scaleType = 1;
                    Log.warn("Native image ad layer scale-type not supported - " + scaleTypeJsonValue + ", using aspect-fill");
                }

            } else {
                scaleType = 1;
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
            }

            String imageFileName = layer.getString("image");
            // The image name is resolved against the ad's directory, so "a.png" becomes a.png
            // inside that directory.
            String imagePath = new File(ad.getDir(), imageFileName).getAbsolutePath();

            int requiredOrientation;
            if (layer.has("requiredOrientation")) {
                String orientationType = layer.getString("requiredOrientation");
                if ("landscape".equals(orientationType)) {
                    requiredOrientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                } else if ("portrait".equals(orientationType)) {
                    requiredOrientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                } else {
                    // An undefined orientation means the layer is never hidden by its size.
                    requiredOrientation = android.content.res.Configuration.ORIENTATION_UNDEFINED;
                    Log.warn("Unsupported required orientation type - " + orientationType + ", using none as default");
                }
            } else {
                requiredOrientation = android.content.res.Configuration.ORIENTATION_UNDEFINED;
            }

            NativeImageLayer imageLayer = new NativeImageLayer(getContext(), imagePath, scaleType, requiredOrientation, executor);
            imageLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Children stack in config order, so later image entries draw over earlier ones.
            addView(imageLayer);

            mContentLayers.add(imageLayer);
        } catch (JSONException e) {
            // A missing "image" key skips only this layer.
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    private void addLinkLayer(JSONObject layer) {
        try {
            String url = layer.getString("url");

            NativeLinkLayer linkLayer = new NativeLinkLayer(url);

            mLinks.add(linkLayer);
        } catch (JSONException e) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    private void setupTapListener() {
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns true for every event, so the down event is consumed and the
                // matching up event is delivered here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    processTap(new Point(x, y));

                    // performClick lets accessibility click handling see the tap.
                    v.performClick();
                }
                return true;
            }
        });
    }

    private void processTap(Point point) {
        for (NativeLinkLayer linkLayer : mLinks) {
            // Only the first link layer containing the point is opened, even when later ones
            // overlap it.
            if (linkLayer.pointIntersects(point)) {
                openURL(linkLayer.getURL());
                break;
            }
        }
    }

    private void openURL(String url) {
        mListener.onLinkClicked(url);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        for (NativeContentLayer contentLayer : mContentLayers) {
            if (contentLayer instanceof NativeImageLayer) {
                ((NativeImageLayer) contentLayer).layout(0, 0, right - left, bottom - top);
            }
        }
    }

    public interface Listener {
        void onLinkClicked(String url);
    }
}
