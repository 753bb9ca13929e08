package app.core;

/**
 * The library's preferences files carry a prefix of their own, apart from the host app's.
 */
public final class PrefNames {

    public static String get(String name) {
        return "app.core." + name;
    }
}
