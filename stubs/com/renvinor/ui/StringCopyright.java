// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.ui;

/** The copyright text of a map. */
public class StringCopyright {
    private final String text;

    public StringCopyright(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
