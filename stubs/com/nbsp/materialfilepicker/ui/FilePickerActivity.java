// Stand-in for the MaterialFilePicker library's picker screen (com.nbsp.materialfilepicker.ui),
// written for this project from its callers. Not the real library.
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the folders and the matching files of one directory, starting at external storage.
 * Tapping a folder opens it ("..", first, goes up); tapping a file returns its absolute path in
 * the "result_file_path" extra.
 */
public class FilePickerActivity extends Activity {

    public static final String ARG_FILTER = "arg_filter";
    public static final String ARG_SHOW_HIDDEN = "arg_show_hidden";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private static final String UP = "..";

    private Pattern filter;
    private boolean showHidden;
    private File dir;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pattern = getIntent().getStringExtra(ARG_FILTER);
        filter = pattern == null ? null : Pattern.compile(pattern);
        showHidden = getIntent().getBooleanExtra(ARG_SHOW_HIDDEN, false);

        dir = Environment.getExternalStorageDirectory();
        if (dir == null || !dir.isDirectory()) dir = new File("/");

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File chosen = entries.get(position);
                if (chosen.isDirectory()) {
                    dir = chosen;
                    load();
                } else {
                    Intent data = new Intent();
                    data.putExtra(RESULT_FILE_PATH, chosen.getAbsolutePath());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        setContentView(list);
        load();
    }

    private void load() {
        setTitle(dir.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();

        File parent = dir.getParentFile();
        if (parent != null) {
            // Going up happens only through this ".." row. The back key keeps the Activity default
            // and closes the screen, whereas the MaterialFilePicker library's own picker steps
            // back one folder on back until it reaches its start folder.
            entries.add(parent);
            names.add(UP);
        }

        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            // Folders first, then the files the filter accepts
            for (File f : files) {
                if (f.isDirectory() && (showHidden || !f.isHidden())) {
                    entries.add(f);
                    names.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (f.isFile() && (showHidden || !f.isHidden())
                        && (filter == null || filter.matcher(f.getName()).matches())) {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }

        adapter.clear();
        adapter.addAll(names);
    }
}
