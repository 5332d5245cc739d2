// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions), which no registry serves.
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * An extension context. The host hands it its activity; status events, which the runtime would send
 * to ActionScript, are logged under the tag {@link #TAG} as "LEVEL code".
 */
public abstract class FREContext {
    public static final String TAG = "FREStatusEvent";

    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** The host's part: the activity that getActivity() returns. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        Log.i(TAG, level + " " + code);
    }
}
