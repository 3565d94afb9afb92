// Stand-in for the Google Drive Android API's CreateFileActivityOptions (com.google.android.gms.drive), written for this
// project from its callers. Not the real library: it keeps "Drive" files in a folder on this device.
package com.google.android.gms.drive;

/** What the create-file screen saves: the new file's metadata and its contents. */
public class CreateFileActivityOptions {

    final MetadataChangeSet metadata;
    final DriveContents contents;

    private CreateFileActivityOptions(MetadataChangeSet metadata, DriveContents contents) {
        this.metadata = metadata;
        this.contents = contents;
    }

    public static class Builder {

        private MetadataChangeSet metadata;
        private DriveContents contents;

        public Builder setInitialMetadata(MetadataChangeSet metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setInitialDriveContents(DriveContents contents) {
            this.contents = contents;
            return this;
        }

        public CreateFileActivityOptions build() {
            return new CreateFileActivityOptions(metadata, contents);
        }
    }
}
