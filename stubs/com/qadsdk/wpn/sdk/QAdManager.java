/*
 * Stand-in for the ad network SDK's ad manager, which no registry serves.
 */
package com.qadsdk.wpn.sdk;

import android.content.Context;

public final class QAdManager {

    public QAdLoader createAdLoader(Context context) {
        return new QAdLoader(context);
    }
}
