package app.core;

public final class Logger {

    public static void log(String msg) {
        Logger2.debug("RTL", msg);
    }
}
