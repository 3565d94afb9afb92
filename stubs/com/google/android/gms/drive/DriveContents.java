// Stand-in for the Google Drive Android API's DriveContents (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The bytes of a stand-in Drive file, kept in a file on this device. */
public class DriveContents {

    final File file;
    private Closeable stream;

    DriveContents(File file) {
        this.file = file;
    }

    /** A stream that replaces the contents, or null when the file can't be written. */
    public OutputStream getOutputStream() {
        try {
            OutputStream out = new FileOutputStream(file);
            stream = out;
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    /** A stream over the contents, or null when the file can't be read. */
    public InputStream getInputStream() {
        try {
            InputStream in = new FileInputStream(file);
            stream = in;
            return in;
        } catch (IOException e) {
            return null;
        }
    }

    void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }
}
