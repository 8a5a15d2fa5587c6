// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.fs;

/** The device file system; the component keeps it but reads no files itself. */
public class AndroidFileSystem {
}
