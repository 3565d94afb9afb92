/*
 * Builds a passage search URL from the book, chapter, verse range and version, fetches the page
 * with a blocking OkHttp call, and reduces the passage markup to plain text in verseText.
 * parseHTML finds where the passage starts, using either the older heading marker or the newer
 * content div, and hands one line of HTML to parsePassage. parsePassage then strips headings,
 * tags, footnote markers and extra whitespace. It also drops verse numbers, marks them with "|",
 * or turns them into superscript digits. Call setContext and the book setters before startPull,
 * which runs on the calling thread and clears isParsing when it returns.
 */
package talraria;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one passage page from biblegateway and reduces the passage to plain text in verseText.
 * Set the context, book, chapter, verses and version before startPull, because createURL and
 * parsePassage read them.
 */
public class PullVerseGateway {
    /**
     * createURL swaps the host in this prefix for the bibleme.gateway system property when that
     * property is set.
     */
    private static final String BASE_URL = "https://www.biblegateway.com/passage/?search=";
    /**
     * Marker used by the older page layout; the passage is taken starting at this marker's offset.
     */
    private static final String TAG_VERSE_START=
            "<h1 class=\"passage-display\">";
    /**
     * Marker used by the newer layout; the passage starts on the line after it, and isNewGateway
     * is set.
     */
    private static final String TAG_VERSE_START_NEW_GW=
            "<div class='passage-content passage-class-0'>";
    /**
     * The passage ends at the first newline after its start, so only one line of HTML is parsed.
     */
    private static final String TAG_VERSE_END = "\n";
    private static final String NO_VERSE_FOUND = "No results found.";

    private Context mContext;
    private int startVerse;
    private int endVerse;
    private String bookName;
    private String bookVersion;
    private int bookChapter;
    private String verseText;

    private boolean isFetching;
    /**
     * Volatile so that a thread polling isParsing() sees the false written at the end of
     * startPull.
     */
    private volatile boolean isParsing = true;
    /**
     * Once set, the verse-number branch in parsePassage takes priority over the superscript
     * choice.
     */
    private boolean isDelimited;

    private boolean isNewGateway;

    /**
     * Maps each ASCII digit to its superscript form and leaves other characters as they are, so
     * "16" becomes "¹⁶".
     */
    private static String superscript(String s) {
        return  s.replaceAll("0", "\u2070")
                .replaceAll("1", "\u00B9")
                .replaceAll("2", "\u00B2")
                .replaceAll("3", "\u00B3")
                .replaceAll("4", "\u2074")
                .replaceAll("5", "\u2075")
                .replaceAll("6", "\u2076")
                .replaceAll("7", "\u2077")
                .replaceAll("8", "\u2078")
                .replaceAll("9", "\u2079");
    }

    private String parsePassage(String data) {
        // Group 1 is num">, group 2 is the verse digits, and group 3 is </sup>; the no-break space
        // between them is dropped in every branch.
        Pattern versePattern=
                Pattern.compile("(num\">)([0-9]*)\\u00A0(</sup>)");
        Matcher verseMatcher= versePattern.matcher(data);

        boolean superscriptPreference = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("PREF_VERSE_NUMBERING", true);
        boolean isSuperscript;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && superscriptPreference) {
            isSuperscript = true;
        } else {
            isSuperscript = false;
        }

        StringBuffer s = new StringBuffer();
        // Rebuilding with "$1$3" removes the digits and leaves an empty sup element, which the tag
        // strip later deletes.
        if (!isSuperscript && !isDelimited)
            s.append(verseMatcher.replaceAll("$1$3"));
        else {
            while (verseMatcher.find()) {
                // Delimited mode writes "|" in place of the number; otherwise the digits are
                // superscripted, e.g. group 2 "16" gives num">¹⁶</sup>.
                verseMatcher.appendReplacement(s, "$1" +((isDelimited)? "|" :
                        superscript(verseMatcher.group(2)) ) +
                        "$3");
            }

            // Copies the text after the last match, which appendReplacement alone does not emit.
            verseMatcher.appendTail(s);
        }
        data = s.toString();

        String[] quotes = new String[] {"'","\u2019"};

        // Removes the chapter-number span, h3 headings, h4 elements and runs of &nbsp; (the \1*
        // back-reference takes repeats in one match).
        String replacements = "<span class=\"chapternum\">[0-9]*\\u00A0</span>"
                + "|"
                + "<h3>.*?</h3>"
                + "|"
                + "<h4.*?</h4>"
                + "|"
                + "(&nbsp;)\\1*"
                ;

        int offset;

        if (!isNewGateway) {
            // When ")</span>" is absent, indexOf returns -1, so offset is 7 and only the first
            // seven characters are cut.
            offset = data.indexOf(")</span>") + 8;
            data = data.substring(offset);
        }

        // Block tags become spaces before the generic tag strip so words don't join, and the
        // small-caps Lord is uppercased while its span still exists to match.
        data = data
                .replaceAll(replacements, "")
                .replaceAll("<br />|<p>|</p>"," ")
                .replaceAll("\"small-caps\">Lord</span>","\"small-caps\">Lord</span>".replace("Lord","LORD"))
                .replaceAll("<[^>]*>", "")
                .replaceAll("\\[[a-z]]", "")    // Get rid of footnotes
                .replaceAll("\\s+", " ")
                .replaceAll(quotes[0],quotes[1])
                ;

        if (isNewGateway) {
            // Newer pages add cross-reference letters such as "(A)" or "(AB)" and a chapter link
            // text, both removed here.
            data = data
                    .replaceAll("\\([A-Z]{1,2}\\)", "") // Get rid of book abbreviations
                    .replace("Read full chapter", "");
        }


        // With superscript numbering and a range starting at verse 1, a superscript one is put in
        // front of the text.
        if (isSuperscript && !isDelimited && startVerse == 1)  // Handle the first verse number case
            data = "\u00B9" + data.trim();


        return data.trim();
    }

    public void setContext(Context context) { mContext = context; }
    public void setBookName(String name) {
        // Capitalize the first letter
        bookName = name.substring(0, 1).toUpperCase() + name.substring(1);
    }
    public void setBookVersion(String version) { bookVersion = version; }
    public void setBookChapter(int chapter) { bookChapter = chapter; }
    public void setStartVerse(int verse) { startVerse = verse; }
    public void setEndVerse(int verse) { endVerse = verse; }

    public void setDelimited() { isDelimited = true; }

    public String getVerseText() {return verseText;}

    public boolean isParsing() {
        return isParsing;
    }

    // Builds the passage search URL: book+chapter%3Astart[-end]&version=...
    private String createURL() {
        StringBuilder builder= new StringBuilder(BASE_URL.replace("https://www.biblegateway.com", System.getProperty("bibleme.gateway", "https://www.biblegateway.com")));

        builder.append(bookName+"+");
        builder.append(bookChapter+"%3A");
        builder.append(startVerse);
        // An endVerse of 0 or less requests one verse; e.g. John, 3, 16, 18 gives "John+3%3A16-18"
        // (%3A is an encoded colon) followed by the version.
        if (endVerse > 0) builder.append("-"+endVerse);
        builder.append("&version="+bookVersion);

        return builder.toString();
    }

    /**
     * Performs network I/O on the calling thread, so on Android it must not run on the main
     * thread.
     */
    public void startPull()
    {
        fetchHTTP();
        while (isFetching) {}
        isParsing = false;
    }


    private void fetchHTTP() {
        Response response = null;

        try {
            URL url = new URL(createURL());
            OkHttpClient client = new OkHttpClient();

            Request request= new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            response = client.newCall(request).execute();

            parseHTML(response.body().string());
        } catch (Exception e) {

        } finally {
            // Closing in finally releases the connection even when parsing throws.
            if (response != null) response.close();
        }
        isFetching=false;
    }

    private void parseHTML(String data) {
        int offset;
        int start = data.indexOf(TAG_VERSE_START);

        if (start<0) {
            // Only checked when the older marker is missing; the string "401" is stored in
            // verseText for the caller to test.
            if (data.indexOf(NO_VERSE_FOUND) > 0) {
                verseText = "401";
                return;
            }
            int contentStart = data.indexOf(TAG_VERSE_START_NEW_GW);
            if (contentStart > 0) {
                isNewGateway = true;
                start =data.indexOf(TAG_VERSE_END, contentStart) + 1;
            } else {
                verseText = "401";
                return;
            }
        }

        String superSet = data.substring(start);

        // If no newline follows start, indexOf gives -1 and substring throws; fetchHTTP's catch
        // absorbs it and verseText keeps its earlier value.
        verseText = parsePassage(superSet.substring(0,superSet.indexOf(TAG_VERSE_END)));
    }

}
