// Stand-in for the Google Drive Android API's OpenFileActivityOptions (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

/** Which files the open-file screen offers. */
public class OpenFileActivityOptions {

    final Filter filter;

    private OpenFileActivityOptions(Filter filter) {
        this.filter = filter;
    }

    public static class Builder {

        private Filter filter;

        public Builder setSelectionFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(filter);
        }
    }
}
