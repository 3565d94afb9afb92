// Stand-in for the Google Drive Android API's DriveClient (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Hands out IntentSenders for the stand-in create-file and open-file screens
 * (CreateFileStandInActivity, OpenFileStandInActivity), to be started for a result.
 */
public class DriveClient {

    private final Context context;

    DriveClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<IntentSender> newCreateFileActivityIntentSender(CreateFileActivityOptions options) {
        Intent intent = new Intent(context, CreateFileStandInActivity.class);
        if (options.contents != null) {
            intent.putExtra(CreateFileStandInActivity.EXTRA_CONTENTS_PATH, options.contents.file.getAbsolutePath());
        }
        if (options.metadata != null) {
            intent.putExtra(CreateFileStandInActivity.EXTRA_TITLE, options.metadata.title);
        }
        return Tasks.forResult(sender(intent, 1));
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent intent = new Intent(context, OpenFileStandInActivity.class);
        if (options.filter != null) {
            intent.putExtra(OpenFileStandInActivity.EXTRA_TITLE_CONTAINS, options.filter.getValue());
        }
        return Tasks.forResult(sender(intent, 2));
    }

    private IntentSender sender(Intent intent, int requestCode) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, flags).getIntentSender();
    }
}
