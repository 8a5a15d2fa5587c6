// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.ui;

/** The copyright text of a map; the plain drawing of this stand-in shows none. */
public class StringCopyright {

    public StringCopyright(String text) {
    }
}
