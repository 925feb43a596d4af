/*
 * Captures a file's absolute path and last-modified time once, when constructed; later changes to
 * the file are not picked up.
 */
package com.sytetra.android.FacyCam.libapi;

import java.io.File;

/** A picture file with its modification time. */
public class PicFile {
    private String path;
    public long modified;

    public PicFile(File file) {
        path = file.getAbsolutePath();
        modified = file.lastModified();
    }

    public String getPath() {
        return path;
    }
}
