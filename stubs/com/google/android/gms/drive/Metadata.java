// Stand-in for the Google Drive Android API's Metadata (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

/** What is known about a stand-in Drive file: its name. */
public class Metadata {

    private final String originalFilename;

    Metadata(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }
}
