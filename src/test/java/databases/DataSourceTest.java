/*
 * Exercises the three data sources on the Robolectric SQLite database: verses in DataSourceVerse
 * (insert, edit, archive, delete, sort order, tag3 and finishing a review), tags and library
 * imports in DataSourceElse, and cloud groups in DataSourceCloud. Each test builds rows with the
 * verse or cloudVerse helper, writes them through the public methods and reads them back to check
 * counts, order and stored text. The verse source is opened before and closed after every test.
 * The other sources are opened and closed inside the tests that use them.
 */
package databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import dataobjects.CloudObject;
import dataobjects.CloudParent;
import dataobjects.ImportObject;
import dataobjects.TagObject;
import dataobjects.VerseObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
    /**
     * One day in milliseconds, 86,400,000, used to set review dates a day back or five days ahead.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private Context context;
    private DataSourceVerse verses;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        verses = new DataSourceVerse(context);
    }

    @After
    public void close() {
        verses.close();
    }

    /**
     * Builds an unsaved verse with a KJV body, tag3 "A|Y" and interval 1. A dateReview of 0 marks
     * a verse that the review-time sort leaves out unless asked.
     */
    static VerseObject verse(int book, String tbook, int chapter, int from, int to, int knowCount, long dateReview) {
        VerseObject v = new VerseObject();
        v.setBook(book);
        v.setTbook(tbook);
        v.setChapter(chapter);
        v.setVfrom(from);
        v.setVto(to);
        v.setBody("body of " + tbook);
        v.setTranslation("KJV");
        v.setTag3("A|Y");
        v.setInterval(1);
        v.setKnowCount(knowCount);
        v.setDateReview(dateReview);
        return v;
    }

    @Test
    public void addEditArchiveDeleteAndTheMainScreenCounts() {
        long now = System.currentTimeMillis();
        // insertVerse returns the verse with its new row id, which the edit, archive and delete
        // calls below use.
        VerseObject john = verses.insertVerse(verse(43, "John", 3, 16, 17, 3, now - DAY));
        VerseObject psalm = verses.insertVerse(verse(19, "Psalms", 23, 1, 1, 1, now - DAY));
        verses.insertVerse(verse(1, "Genesis", 1, 1, 3, 0, 0));
        assertTrue(john.getId() > 0);

        // (the learned/all counts are the main screen's summary, in StartTest)
        // due today: started (KNOWCOUNT >= 1), not archived, review date not after today
        assertEquals(2, verses.getTodayVerseCount(DataSourceVerse.COUNT));
        assertEquals(3, verses.getReviewCount());

        psalm.setBody("The LORD is my shepherd");
        // Moving the review date five days ahead takes Psalms off today's list and leaves only
        // John.
        psalm.setDateReview(now + 5 * DAY);
        verses.editVerse(psalm);
        assertEquals("The LORD is my shepherd", verses.loadOneVerse(psalm.getId()).getBody());
        assertEquals(1, verses.getTodayVerseCount(DataSourceVerse.COUNT));

        // After John is archived nothing is due, and the second loadVerses argument splits the
        // three rows 1 to 2.
        verses.updateArchived(john.getId(), true);
        assertEquals(0, verses.getTodayVerseCount(DataSourceVerse.COUNT));
        assertEquals(1, verses.loadVerses(DataSourceVerse.SORT_BIBLICALLY, true, false).size());
        assertEquals(2, verses.loadVerses(DataSourceVerse.SORT_BIBLICALLY, false, false).size());

        // Deleting John leaves Psalms and Genesis, so the ALL count is 2.
        verses.deleteVerse(john.getId());
        assertEquals(2, verses.getKnownCount(DataSourceVerse.ALL, DataSourceVerse.COUNT));
    }

    @Test
    public void sortOrdersAndReviewFilter() {
        verses.insertVerse(verse(43, "John", 3, 16, 16, 1, 3000));
        verses.insertVerse(verse(1, "Genesis", 1, 1, 1, 0, 0));
        verses.insertVerse(verse(19, "Psalms", 23, 1, 1, 1, 2000));
        // Biblical order follows the book numbers 1, 19 and 43, not the order of insertion.
        assertEquals(Arrays.asList("Genesis", "Psalms", "John"),
                books(verses.loadVerses(DataSourceVerse.SORT_BIBLICALLY, false, false)));
        // review time leaves new verses (DATEREVIEW 0) out unless asked for
        assertEquals(Arrays.asList("Psalms", "John"),
                books(verses.loadVerses(DataSourceVerse.SORT_REVIEW_TIME, false, false)));
        // With the third argument true, Genesis (date 0) is included and comes first. The others
        // keep ascending review date, Psalms (2000) before John (3000).
        assertEquals(Arrays.asList("Genesis", "Psalms", "John"),
                books(verses.loadVerses(DataSourceVerse.SORT_REVIEW_TIME, false, true)));
    }

    @Test
    public void tag3TogglesByListPositionAndFinishedReviewCounts() {
        verses.insertVerse(verse(43, "John", 3, 16, 16, 1, 0));
        VerseObject genesis = verses.insertVerse(verse(1, "Genesis", 1, 1, 1, 1, 0));
        // updateTag3 takes list positions and the index of the field to flip. Position 0 in
        // biblical order is Genesis, so John's tag3 is left alone.
        verses.updateTag3(new HashSet<>(Arrays.asList(0)), 0);
        // Field 0 flips between A and B and field 1 between Y and Z, so the three calls go A|Y,
        // B|Y, B|Z, A|Z.
        assertEquals("B|Y", verses.loadOneVerse(genesis.getId()).getTag3());
        verses.updateTag3(new HashSet<>(Arrays.asList(0)), 1);
        assertEquals("B|Z", verses.loadOneVerse(genesis.getId()).getTag3());
        verses.updateTag3(new HashSet<>(Arrays.asList(0)), 0);
        assertEquals("A|Z", verses.loadOneVerse(genesis.getId()).getTag3());

        // 3-in-1-out stores a count below 3 as 3; otherwise the count goes up by one
        verses.onFinishReview(context, verses.loadOneVerse(genesis.getId()), true);
        // Passing true raised count 1 to 3 and set the next review date in the future.
        VerseObject after = verses.loadOneVerse(genesis.getId());
        assertEquals(3, after.getKnowCount());
        assertTrue(after.getDateReview() > System.currentTimeMillis());
        // Putting the review date back to 0 makes the verse due again, so the next finished review
        // is written.
        after.setDateReview(0);
        verses.editVerse(after);
        // With false the count rises by one, from 3 to 4.
        verses.onFinishReview(context, verses.loadOneVerse(genesis.getId()), false);
        assertEquals(4, verses.loadOneVerse(genesis.getId()).getKnowCount());
        // a review finished well before its due day writes nothing
        verses.onFinishReview(context, verses.loadOneVerse(genesis.getId()), false);
        // The previous call set a future review date, so this call leaves the count at 4.
        assertEquals(4, verses.loadOneVerse(genesis.getId()).getKnowCount());
    }

    @Test
    public void tagsAreUniqueIgnoringCaseAndRenameReachesVerses() {
        // Tags live in DataSourceElse, while a verse holds a tag name as text in tag1, so a rename
        // or delete is applied to both sources.
        DataSourceElse tags = new DataSourceElse(context);
        TagObject work = new TagObject();
        work.setName("Work");
        work.setColor("#FF00FF00");
        tags.insertTag(work);
        VerseObject v = verse(43, "John", 3, 16, 16, 0, 0);
        v.setTag1("Work");
        verses.insertVerse(v);

        // existsTag matches "work" against "Work" ignoring case.
        assertTrue(tags.existsTag("work"));
        // "WORK" is refused because it equals an existing name ignoring case, even though that
        // name is the tag's own.
        assertFalse(tags.renameTag(work.getId(), "WORK"));
        assertTrue(tags.renameTag(work.getId(), "Job"));
        // Verses are renamed by their old tag name; without this call tag1 would still read
        // "Work".
        verses.updateTag("Work", "Job");
        tags.editColor(work.getId(), "#FFFF0000");
        assertEquals("#FFFF0000", tags.loadColor("Job"));
        // loadColor matches the exact name, so the lowercase "job" finds nothing.
        assertNull(tags.loadColor("job"));
        assertEquals("Job", verses.loadOneVerse(v.getId()).getTag1());

        tags.deleteTag(work.getId());
        // clearTag sets tag1 back to null on the verses that carry that name.
        verses.clearTag("Job");
        assertEquals(0, tags.loadTags().size());
        assertNull(verses.loadOneVerse(v.getId()).getTag1());
        tags.close();
    }

    @Test
    public void libraryImportTableByHeader() {
        // Library rows are grouped by header, and a header with no rows gives an empty list.
        DataSourceElse library = new DataSourceElse(context);
        ImportObject comfort = new ImportObject();
        comfort.setHeader("Comfort");
        comfort.setReference("Psalms 23:1");
        comfort.setBody("The LORD is my shepherd; I shall not want.");
        library.insertImport(comfort);
        List<ImportObject> loaded = library.loadImportVerses("Comfort");
        assertEquals(1, loaded.size());
        assertEquals("Psalms 23:1", loaded.get(0).getReference());
        assertEquals(0, library.loadImportVerses("Salvation").size());
        // clearAllImports empties the table across every header.
        library.clearAllImports();
        assertEquals(0, library.loadImportVerses("Comfort").size());
        library.close();
    }

    @Test
    public void cloudMirrorMergeAndEditTime() {
        // A cloud group is a parent row keyed by cloudId with an edit time; its verses point to it
        // through parentId, which cloudVerse sets to 7.
        DataSourceCloud cloud = new DataSourceCloud(context);
        CloudParent group = new CloudParent();
        group.setCloudId(7);
        group.setTitle("Youth group");
        group.setEditTime(500);
        cloud.insertCloudParent(group);

        cloud.insertCloudObjects(Arrays.asList(cloudVerse(1, "John 3:16"), cloudVerse(2, "Romans 8:28")));
        // the server now has verse 1 changed, verse 2 gone and verse 3 new
        CloudObject changed = cloudVerse(1, "John 3:17");
        // Verse 1 is updated, verse 3 is added and verse 2, which is absent from the list, is
        // removed, leaving 2 children.
        cloud.upsertCloud(Arrays.asList(changed, cloudVerse(3, "Psalms 119:105")));
        List<CloudObject> children = cloud.loadChildren(7, 0);
        assertEquals(2, children.size());
        // References come back with the chapter padded to three digits, so "John 3:17" reads as
        // "John 003:17".
        assertEquals(Arrays.asList("John 003:17", "Psalms 119:105"),
                Arrays.asList(find(children, 1).getReference(), find(children, 3).getReference()));

        // The edit time changes only for a strictly newer value. 500 equals the stored time and
        // gives false, 501 gives true and is stored, and 501 again gives false.
        assertFalse(cloud.checkAndUpdateEditTime(7, 500));
        assertTrue(cloud.checkAndUpdateEditTime(7, 501));
        assertFalse(cloud.checkAndUpdateEditTime(7, 501));

        // deleteFamily removes the parent row together with its children.
        cloud.deleteFamily(group);
        assertEquals(0, cloud.loadParents().size());
        assertEquals(0, cloud.loadChildren(7, 0).size());
        cloud.close();
    }

    @Test
    public void editedCloudVerseKeepsItsPlaceInBibleOrder() {
        DataSourceCloud cloud = new DataSourceCloud(context);
        // No parent row is inserted here; the children are loaded by parentId 7 alone.
        cloud.insertCloudObjects(Arrays.asList(cloudVerse(1, "John 15:13"), cloudVerse(2, "John 3:16")));
        CloudObject edited = find(cloud.loadChildren(7, 0), 2);
        edited.setReference("John 3:16-18");
        // The edited reference is stored in padded form, so it reads back as "John 003:16-18".
        cloud.editCloudObject(edited);
        // With second argument 1, the children come back in Bible order, chapter 3 before chapter
        // 15. The padded text "003" before "015" gives the same order.
        List<CloudObject> children = cloud.loadChildren(7, 1);
        assertEquals(Arrays.asList("John 003:16-18", "John 015:13"),
                Arrays.asList(children.get(0).getReference(), children.get(1).getReference()));
        cloud.close();
    }

    /**
     * Builds a cloud verse under parent 7, with only the id and reference differing between calls.
     */
    private static CloudObject cloudVerse(long cloudId, String reference) {
        CloudObject c = new CloudObject();
        c.setCloudId(cloudId);
        c.setParentId(7);
        c.setReference(reference);
        c.setBody("text");
        c.setCreator("ann");
        return c;
    }

    /**
     * Finds a child by cloudId so the assertions do not depend on load order; a missing id fails
     * the test with that id.
     */
    private static CloudObject find(List<CloudObject> list, long cloudId) {
        for (CloudObject c : list) if (c.getCloudId() == cloudId) return c;
        throw new AssertionError("no cloud verse " + cloudId);
    }

    /**
     * Maps verses to their tbook names so that an order can be checked in one assertion.
     */
    private static List<String> books(List<VerseObject> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).getTbook();
        return Arrays.asList(names);
    }
}
