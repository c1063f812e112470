/*
 * Stand-in for the uni-app runtime SDK, which no registry serves: only what the plugins use.
 * The page instance that a module belongs to; it gives the module its Android context.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
