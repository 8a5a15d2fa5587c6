// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.log;

/** Where the library's log lines go. */
public interface Logger {
    void error(String message);
}
