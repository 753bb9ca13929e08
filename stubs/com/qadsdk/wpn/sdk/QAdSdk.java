/*
 * Stand-in for the ad network SDK's entry point, which no registry serves: it hands out the
 * manager that creates ad loaders.
 */
package com.qadsdk.wpn.sdk;

public final class QAdSdk {
    private static final QAdManager manager = new QAdManager();

    public static QAdManager getAdManager() {
        return manager;
    }
}
