/*
 * A mutable holder for one library verse. LibraryInitializer fills it from a tab-separated line
 * and hands it to DataSourceElse.insertImport.
 */
package dataobjects;

/**
 * One row of IMPORT_TABLE: a library verse under its pack header.
 */
public class ImportObject {
    /**
     * LibraryInitializer never sets this, so an object built for insertion keeps id 0.
     */
    private long id;
    private String reference;
    private String body;
    /**
     * This is the pack name from the first tab field of a library line; getHeaders groups the
     * packs by this value.
     */
    private String header;

    public void setId(long id) {
        this.id = id;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
