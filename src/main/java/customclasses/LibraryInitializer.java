package customclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybetia.bibleme.R;

import databases.DataSourceElse;

import dataobjects.ImportObject;
import dataobjects.ImportParent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills IMPORT_TABLE with the verse packs of res/raw/library.txt (one verse a line:
 * header, reference and text separated by tabs; lines starting with '#' are comments).
 * The table is rebuilt only when the stored LIBRARY_VERSION is older than this class's version;
 * a language change sets it back to 0, so the packs of the new language are loaded next time.
 */
public class LibraryInitializer {
    private static final String PREF_LIBRARY_VERSION = "LIBRARY_VERSION";
    private static final int LIBRARY_VERSION = 1;

    private final Context mContext;

    public LibraryInitializer(Context context) {
        mContext = context;
    }

    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getInt(PREF_LIBRARY_VERSION, 0) >= LIBRARY_VERSION)
            return;

        DataSourceElse dataSource = new DataSourceElse(mContext);
        dataSource.clearAllImports();
        for (String[] line : readLibrary(mContext)) {
            ImportObject importObject = new ImportObject();
            importObject.setHeader(line[0]);
            importObject.setReference(line[1]);
            importObject.setBody(line[2]);
            dataSource.insertImport(importObject);
        }
        dataSource.close();

        prefs.edit().putInt(PREF_LIBRARY_VERSION, LIBRARY_VERSION).apply();
    }

    /**
     * One parent per pack, in the order the packs appear in the file; children are not set.
     */
    public static List<ImportParent> getHeaders(Context context) {
        Set<String> headers = new LinkedHashSet<>();
        for (String[] line : readLibrary(context))
            headers.add(line[0]);

        List<ImportParent> parents = new ArrayList<>();
        for (String header : headers)
            parents.add(new ImportParent(header));
        return parents;
    }

    private static List<String[]> readLibrary(Context context) {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.library), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] fields = line.split("\t", 3);
                if (fields.length == 3)
                    lines.add(fields);
            }
        } catch (IOException e) {
            // An unreadable file leaves the library empty.
        }
        return lines;
    }
}
