/*
 * Stand-in for the X5 web engine's core downloader (a renderer no registry serves): the platform
 * web view needs no engine download.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public class TbsDownloader {

    public static boolean needDownload(Context context, boolean isTimeout) {
        return false;
    }
}
