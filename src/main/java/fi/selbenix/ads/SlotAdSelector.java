/*
 * Runs ad-selector JavaScript in its own V8 runtime and calls it from Java. The constructor
 * registers a global function that reads the key-value store, runs the script and stores
 * adSelector.getInstance() in the script global `as`. Every other method calls a function on `as`.
 * Structured results come back as strings made by the script's JSON.stringify. Each V8 handle a
 * method creates is released in a finally block, and errors are logged and turned into null or no
 * action, except during construction.
 */
package fi.selbenix.ads;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ReadingKeyValueStore;
import fi.selbenix.richiekit.Log;

class SlotAdSelector implements ISlotAdSelector {
    private V8 mV8;

    SlotAdSelector(String adSelectorJavascript, final ReadingKeyValueStore globalParameters) throws Exception {
        mV8 = V8.createV8Runtime();

        JavaCallback globalParamsJavaCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String value = null;
                if (parameters.length() != 1) {
                    Log.warn("Invalid parameter count: " + parameters.length());
                } else {
                    String key = parameters.getString(0);
                    value = globalParameters.get(key);
                }
                return value;
            }
        };
        mV8.registerJavaMethod(globalParamsJavaCallback, "richieGlobalParams");

        // If the script or getInstance fails, the runtime is released before the exception is
        // rethrown, so a selector that fails to build does not keep a live runtime.
        try {
            mV8.executeVoidScript(adSelectorJavascript);
            mV8.executeVoidScript("var as = adSelector.getInstance()");
        } catch (Exception e) {
            release();
            throw e;
        }
    }

    public void release() {
        // This check lets release be called more than once; after the first call mV8 is null.
        if(mV8 != null && !mV8.isReleased()) {
            mV8.release();
            mV8 = null;
        }
    }

    public void setState(String state) {
        try {
            callAdSelectorFunction("setState", state);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void enableAd(String adIdentifier) {
        Log.debug("Enabling ad: " + adIdentifier);
        try {
            callAdSelectorFunction("enableAd", adIdentifier);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public String getAdList() {
        V8Array adList = null;
        try {
            // The array from the script is stringified to JSON before it is released. The finally
            // block releases it even on the return path.
            adList = mV8.executeArrayScript("as.getAdList()");
            return jsonStringFromV8Object(adList);
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if(adList != null) {
                adList.release();
            }
        }
        return null;
    }

    /**
     * Passes a single query object, { slotName: slot }, to as.getAd. A null or undefined result
     * returns null, and failures are logged at info level and also return null. The finally block
     * releases all four handles.
     */
    public String getAd(String slot) {
        Log.debug("slot: " + slot);
        V8Object v8ad = null;
        V8Object as = null;
        V8Object queries = null;
        V8Array parameters = null;

        try {
            as = mV8.getObject("as");
            queries = new V8Object(mV8).add("slotName", slot);
            parameters = new V8Array(mV8).push(queries);
            v8ad = as.executeObjectFunction("getAd", parameters);
            if (v8ad != null && !v8ad.isUndefined()) {
                return jsonStringFromV8Object(v8ad);
            }
        } catch(Exception e) {
            Log.info(e.toString());
        } finally {
            if (v8ad != null) {
                v8ad.release();
            }
            if (parameters != null) {
                parameters.release();
            }
            if (queries != null) {
                queries.release();
            }
            if (as != null) {
                as.release();
            }
        }
        return null;
    }

    public void adDidDisplay(String adIdentifier, String slotName) {
        Log.debug(adIdentifier + ", " + slotName);
        try {
            callAdSelectorFunction("didShowAdForSlot", adIdentifier, slotName);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void adDidNotDisplay(String adIdentifier, String slotName) {
        Log.debug(adIdentifier + ", " + slotName);
        try {
            callAdSelectorFunction("didNotShowAdForSlot", adIdentifier, slotName);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public String getState() {
        String state = null;
        try {
            state = mV8.executeStringScript("as.getState()");
        } catch (Exception e) {
            Log.error(e);
        }
        return state;
    }

    /**
     * Pushes the arguments as strings in order. For example, ("didShowAdForSlot", "id1", "top")
     * calls as.didShowAdForSlot("id1", "top"). Exceptions reach the public callers, which log
     * them.
     */
    private void callAdSelectorFunction(String functionName, String... arguments) {
        V8Object as = mV8.getObject("as");
        V8Array parameters = new V8Array(mV8);
        try {
            for (String argument : arguments) {
                parameters.push(argument);
            }
            as.executeVoidFunction(functionName, parameters);
        } finally {
            parameters.release();
            as.release();
        }
    }

    /**
     * Uses the runtime's own JSON object, so the output is whatever the script's JSON.stringify
     * gives for the value.
     */
    private String jsonStringFromV8Object(V8Object v8Object) {
        V8Object jsonObject = mV8.getObject("JSON");
        V8Array parameters = new V8Array(mV8).push(v8Object);
        try {
            return jsonObject.executeStringFunction("stringify", parameters);
        } finally {
            jsonObject.release();
            parameters.release();
        }
    }
}
