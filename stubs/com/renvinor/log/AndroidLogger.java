// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.log;

/** Sends the library's log lines to android.util.Log under a tag. */
public class AndroidLogger implements Logger {
    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    public void error(String message) {
        android.util.Log.e(tag, message);
    }
}
