/*
 * Stand-in for the uni-app runtime SDK, which no registry serves: only what the plugins use.
 * The base of a plugin module; the runtime sets mUniSDKInstance before it calls a method.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
