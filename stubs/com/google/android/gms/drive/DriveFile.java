// Stand-in for the Google Drive Android API's DriveFile (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import java.io.File;

/** A file of the stand-in Drive folder. */
public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    File file() {
        return new File(driveId.path);
    }
}
