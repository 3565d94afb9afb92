// Stand-in for the Google Drive Android API's SearchableField (com.google.android.gms.drive.query), written for
// this project from its callers. Not the real library.
package com.google.android.gms.drive.query;

/** A metadata field that a filter can test. */
public final class SearchableField {

    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }
}
