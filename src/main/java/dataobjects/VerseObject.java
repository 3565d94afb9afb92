/*
 * Carries one verse row between the verse data source and the screens. It can also turn itself
 * into one CSV line for export: toCsvString builds the reference from tbook, chapter and the verse
 * range, then passes each of five fields through csvField and joins them with commas. Most members
 * are plain accessors, and the booleans and longs hold whatever the data source stored.
 */
package dataobjects;

/**
 * One row of VERSE_TABLE: every column of the table, with the id as long and the flags as
 * booleans (see DataSourceVerse.setContentValues and setVerseCursor).
 */
public class VerseObject {
    private long id;
    private String tag1;
    private String tag2;
    private String tag3;
    private boolean favorite;
    private boolean archived;
    private String translation;
    /**
     * A numeric book, used for ordering; the tests pair 43 with John and 20 with Proverbs. Only
     * tbook, the book as typed, goes into the CSV reference.
     */
    private int book;
    private String tbook;
    private int chapter;
    /**
     * vfrom and vto bound the verse range. They are equal for a single verse, and the tests use
     * vfrom 16 with vto 17 for "John 3:16-17".
     */
    private int vfrom;
    private int vto;
    private String body;
    private long dateAdded;
    private int interval;
    private boolean lockInterval;
    private long dateKnown;
    private long dateReview;
    private int knowCount;
    private String comment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTag1() {
        return tag1;
    }

    public void setTag1(String tag1) {
        this.tag1 = tag1;
    }

    public String getTag2() {
        return tag2;
    }

    public void setTag2(String tag2) {
        this.tag2 = tag2;
    }

    public String getTag3() {
        return tag3;
    }

    public void setTag3(String tag3) {
        this.tag3 = tag3;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public String getTbook() {
        return tbook;
    }

    public void setTbook(String tbook) {
        this.tbook = tbook;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getVfrom() {
        return vfrom;
    }

    public void setVfrom(int vfrom) {
        this.vfrom = vfrom;
    }

    public int getVto() {
        return vto;
    }

    public void setVto(int vto) {
        this.vto = vto;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isLockInterval() {
        return lockInterval;
    }

    public void setLockInterval(boolean lockInterval) {
        this.lockInterval = lockInterval;
    }

    public long getDateKnown() {
        return dateKnown;
    }

    public void setDateKnown(long dateKnown) {
        this.dateKnown = dateKnown;
    }

    public long getDateReview() {
        return dateReview;
    }

    public void setDateReview(long dateReview) {
        this.dateReview = dateReview;
    }

    public int getKnowCount() {
        return knowCount;
    }

    public void setKnowCount(int knowCount) {
        this.knowCount = knowCount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * One CSV line (no line break): reference, translation, body, tag, comment. The reference is
     * the book as typed, then chapter:from, plus -to for a range, e.g. "John 3:16-18".
     */
    public String toCsvString() {
        // A null tbook becomes an empty string, so the reference then begins with a space: chapter
        // 3 and vfrom 16 give " 3:16".
        String reference = (tbook == null ? "" : tbook) + " " + chapter + ":" + vfrom;
        // The "-to" part is added only when the bounds differ. For example, vfrom 16 and vto 17
        // give "John 3:16-17", while vfrom and vto both 16 give "John 3:16".
        if (vto != vfrom) {
            reference += "-" + vto;
        }
        // Only tag1 is exported, and tag2, tag3, the flags and the dates are left out. Because the
        // chain starts with a String, each ',' is appended as a character and not added as a
        // number.
        return csvField(reference) + ',' + csvField(translation) + ',' + csvField(body) + ','
                + csvField(tag1) + ',' + csvField(comment);
    }

    // RFC 4180: a field holding a comma, quote or line break is quoted, and its quotes doubled.
    private static String csvField(String value) {
        // A null value gives an empty field, so a verse with no translation yields two commas in a
        // row.
        if (value == null) {
            return "";
        }
        // Both \n and \r are checked, so a lone carriage return also forces quoting.
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            // For example, the body He said "go", now becomes "He said ""go"", now", with its
            // inner quotes doubled and the whole field wrapped in quotes.
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        // A value with none of the four characters is returned unquoted and unchanged, including
        // any leading or trailing spaces.
        return value;
    }
}
