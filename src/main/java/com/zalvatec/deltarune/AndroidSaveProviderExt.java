/*
 * Logs a debug message when constructed; init_save_provider returns 1.0 and does nothing else.
 */
package com.zalvatec.deltarune;

import android.util.Log;

public class AndroidSaveProviderExt {

    public AndroidSaveProviderExt(){
        Log.d("yoyo", "AndroidSaveProviderExt instantiated!");
    }
    public double init_save_provider() {
        return 1.0d;
    }
}
