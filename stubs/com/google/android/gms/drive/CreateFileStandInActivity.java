// Stand-in for the Google Drive Android API's create-file screen (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Asks to save the pending contents under their title in the stand-in Drive folder. Saving
 * answers RESULT_OK; cancelling (or leaving) answers RESULT_CANCELED and drops the contents.
 */
public class CreateFileStandInActivity extends Activity {

    static final String EXTRA_CONTENTS_PATH = "standin_contents_path";
    static final String EXTRA_TITLE = "standin_title";

    private File pending;
    private boolean saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().getStringExtra(EXTRA_CONTENTS_PATH);
        pending = path == null ? null : new File(path);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        final String name = title == null || title.isEmpty() ? "Untitled" : title;
        final File folder = Drive.folder(this);

        setTitle(name);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setText(name + "\n" + folder.getAbsolutePath());
        layout.addView(message);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pending != null && pending.isFile() && pending.renameTo(freeName(folder, name))) {
                    saved = true;
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        buttons.addView(cancel);
        buttons.addView(save);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && !saved && pending != null) pending.delete();
    }

    /** name, or "base (n).ext" when a file of that name exists already. */
    private static File freeName(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, base + " (" + n + ")" + ext);
        }
        return file;
    }
}
