// Stand-in for the Google Drive Android API's Filter (com.google.android.gms.drive.query), written for
// this project from its callers. Not the real library.
package com.google.android.gms.drive.query;

/** A "field contains text" test, applied to file names by the stand-in Drive. */
public class Filter {

    private final String value;

    Filter(String value) {
        this.value = value;
    }

    /** The text the field must contain. */
    public String getValue() {
        return value;
    }
}
