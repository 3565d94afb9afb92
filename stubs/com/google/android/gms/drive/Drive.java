// Stand-in for the Google Drive Android API's Drive (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Entry point. The "Drive" is a folder: the one named by the system property
 * "bibleme.drive.dir" when set, otherwise files/drive-standin in the app's data folder.
 */
public final class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(context);
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }

    /** The folder that holds the files; created when missing. */
    static File folder(Context context) {
        String dir = System.getProperty("bibleme.drive.dir");
        File folder = dir != null && !dir.isEmpty()
                ? new File(dir)
                : new File(context.getFilesDir(), "drive-standin");
        folder.mkdirs();
        return folder;
    }

    /** Where new contents wait until the create-file screen saves or drops them. */
    static File pendingFolder(Context context) {
        File folder = new File(folder(context), ".pending");
        folder.mkdirs();
        return folder;
    }
}
