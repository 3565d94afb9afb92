// Stand-in for the Google Drive Android API's Filters (com.google.android.gms.drive.query), written for
// this project from its callers. Not the real library.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter contains(SearchableField field, String value) {
        return new Filter(value);
    }
}
