/*
 * Stand-in for the uni-app runtime SDK, which no registry serves: only what the plugins use.
 * The callback of a page's call; the runtime hands what it receives back to the page.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
