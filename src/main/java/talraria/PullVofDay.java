/*
 * Fetches the verse-of-the-day RSS feed and keeps the text of its last title element as the
 * reference. The constructor chooses the version number from the locale, and that number completes
 * the query. fetchXML then blocks on the request and clears isParsing afterwards, whether or not
 * it succeeded.
 */
package talraria;

import customclasses.LocaleHandler;

import java.net.URL;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Pull the verse of the day in the user's language from biblegateway
 */

public class PullVofDay {
    private static final String TAG_TITLE_START = "<title>";
    private static final String TAG_TITLE_END = "</title>";

    /**
     * The query ends with "?" because versionURL appends only a bare number.
     */
    private String bibleUrl=System.getProperty("bibleme.gateway", "https://www.biblegateway.com") + "/usage/votd/rss/votd.rdf?";

    private String reference;

    public volatile boolean isParsing =true;

    public PullVofDay(Locale locale)
    {
        versionURL(locale);
    }

    public String getReference() {return reference;}

    /**
     * Pull the correct verse of the day version URL based on language
     * @param locale User's current locale
     */
    private void versionURL(Locale locale) {

        int version;

        // Spanish that isn't English gives 42; every other locale gives 31.
        if (!LocaleHandler.isLangEqual(locale, Locale.ENGLISH) &&
                LocaleHandler.isLangEqual(locale, LocaleHandler.spanishLocale()))
            version = 42;
        else
            version = 31;

        bibleUrl += version;
    }

    public void fetchXML() {
        Response response = null;

        try {
            URL url = new URL(bibleUrl);

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().url(url).get().build();

            response = client.newCall(request).execute();

            parseXML(response.body().string());
        }
        catch(Exception e)
        {
        } finally {
            if (response != null) response.close();
        }
        // Volatile, so a polling thread sees completion; reference stays null if the request or
        // parse threw.
        isParsing = false;
    }

    private void parseXML(String data) {
        int end = data.lastIndexOf(TAG_TITLE_END);
        // lastIndexOf picks the last title in the feed, not the first.
        int start = data.lastIndexOf(TAG_TITLE_START) + TAG_TITLE_START.length();

        reference = data.substring(start,end);
    }
}
