// Stand-in for the Google Drive Android API's open-file screen (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the files of the stand-in Drive folder whose names contain the filter text, newest
 * first. Choosing one answers RESULT_OK with its DriveId in the "response_drive_id" extra.
 */
public class OpenFileStandInActivity extends Activity {

    static final String EXTRA_TITLE_CONTAINS = "standin_title_contains";
    static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String contains = getIntent().getStringExtra(EXTRA_TITLE_CONTAINS);
        File folder = Drive.folder(this);
        setTitle(folder.getAbsolutePath());

        final List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.isFile() && !f.isHidden() && (contains == null || f.getName().contains(contains))) {
                    files.add(f);
                }
            }
        }

        if (files.isEmpty()) {
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            TextView empty = new TextView(this);
            empty.setPadding(pad, pad, pad, pad);
            empty.setText("No files in " + folder.getAbsolutePath());
            setContentView(empty);
            return;
        }

        File[] sorted = files.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        files.clear();
        files.addAll(Arrays.asList(sorted));

        List<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESPONSE_DRIVE_ID, new DriveId(files.get(position).getAbsolutePath()));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(list);
    }
}
