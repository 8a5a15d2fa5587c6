// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.log;

/** The library's logging facade; silent until enabled. */
public class Log {
    private static Logger logger;
    private static boolean enabled;

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static void enableAll() {
        enabled = true;
    }

    public static void error(String message) {
        if (enabled && logger != null) {
            logger.error(message);
        }
    }
}
