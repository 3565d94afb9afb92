/*
 * A mutable holder with no logic of its own. Each field is read and written only through its
 * getter and setter, and a new instance holds zeros and nulls until filled. The tests fill one and
 * pass it to CloudSQLHelper.insertCloudObject, and they read lists of them back from
 * CloudSQLHelper.getCloudObjects and DataSourceCloud.loadChildren.
 */
package dataobjects;

/**
 * One verse of a shared group (CLOUD_TABLE). id is the local row, cloudId the server's row and
 * parentId the cloud id of its group.
 */
public class CloudObject {
    private long id;
    private long cloudId;
    private long parentId;
    /**
     * The tests expect a range to be stored with a hyphen, such as "Proverbs 3:5-6", while the
     * group list shows it with an en dash.
     */
    private String reference;
    private String body;
    /**
     * The tests expect the verse's info dialog to show this value after the "added by" label.
     */
    private String creator;
    /**
     * The tests fill this from System.currentTimeMillis, so it holds epoch milliseconds.
     */
    private long addtime;
    /**
     * A book number used to sort in Bible order; the tests pair 1 with Genesis and 45 with Romans
     * and expect Genesis to sort first.
     */
    private int book;
    /**
     * The tests set an empty string here rather than leaving it null.
     */
    private String comment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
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

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getAddtime() {
        return addtime;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
