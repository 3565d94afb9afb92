// Stand-in for the Google Drive Android API's DriveResourceClient (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Creates, describes, opens and discards contents of files in the stand-in Drive folder. */
public class DriveResourceClient {

    private final Context context;

    DriveResourceClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** New empty contents, waiting in the pending folder until the create-file screen saves them. */
    public Task<DriveContents> createContents() {
        try {
            File file = File.createTempFile("contents", ".tmp", Drive.pendingFolder(context));
            return Tasks.forResult(new DriveContents(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Metadata> getMetadata(DriveFile file) {
        File f = file.file();
        if (!f.isFile()) return Tasks.forException(new FileNotFoundException(f.getPath()));
        return Tasks.forResult(new Metadata(f.getName()));
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        File f = file.file();
        if (!f.isFile()) return Tasks.forException(new FileNotFoundException(f.getPath()));
        return Tasks.forResult(new DriveContents(f));
    }

    /** Closes the contents' stream; contents never saved as a file are dropped. */
    public Task<Void> discardContents(DriveContents contents) {
        contents.close();
        if (Drive.pendingFolder(context).equals(contents.file.getParentFile())) {
            contents.file.delete();
        }
        return Tasks.forResult(null);
    }
}
