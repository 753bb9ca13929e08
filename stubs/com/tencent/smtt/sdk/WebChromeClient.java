/*
 * Stand-in for the X5 web engine's WebChromeClient (a renderer no registry serves): the stand-in
 * WebView gives the platform web view a default chrome client for it.
 */
package com.tencent.smtt.sdk;

public class WebChromeClient {
}
