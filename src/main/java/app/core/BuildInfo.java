package app.core;

/**
 * Identifies this library in the reports it sends.
 */
public final class BuildInfo {
    public static final String id = "app.core";
    public static final String version = "1.0";
    public static final String channel = "default";
}
