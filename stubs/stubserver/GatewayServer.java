// A stand-in for Bible Gateway's passage lookup and verse-of-the-day feed, not the real site.
// It answers /passage/?search=Book+C:V[-W]&version=X with a page in the form
// talraria.PullVerseGateway parses, and /usage/votd/rss/votd.rdf?N with a feed in the form
// talraria.PullVofDay parses, both computed from passages.txt (King James Version, public domain).
// Every version is answered with that one text, since the app asks in the user's translation.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {
    private static final Pattern REFERENCE =
            Pattern.compile("\\s*(.*?\\S)\\s+(\\d+)\\s*:\\s*(\\d+)(?:\\s*-\\s*(\\d+))?\\s*");
    private static final String NBSP = "\u00A0";

    /** Verse text by "book|chapter|verse", book as normalized by bookKey. */
    private final Map<String, String> verses = new HashMap<>();
    /** Book name as written in the data file, by bookKey. */
    private final Map<String, String> bookNames = new HashMap<>();
    private final List<String> votd = new ArrayList<>();

    /**
     * Starts the server on 127.0.0.1:port (0 = any free port) and sets the system property
     * bibleme.gateway, which points PullVerseGateway and PullVofDay at it. Returns the port.
     */
    public static int start(int port) throws IOException {
        final GatewayServer data = new GatewayServer();
        data.load();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/passage/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = data.query(exchange.getRequestURI().getRawQuery());
                reply(exchange, "text/html", data.passagePage(query.get("search"), query.get("version")));
            }
        });
        server.createContext("/usage/votd/rss/votd.rdf", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, "application/rss+xml", data.votdFeed(Calendar.getInstance()));
            }
        });
        server.start();
        int actual = server.getAddress().getPort();
        System.setProperty("bibleme.gateway", "http://127.0.0.1:" + actual);
        return actual;
    }

    /** Runs the server by hand: GatewayServer [port], default 8089. */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Gateway stand-in: -Dbibleme.gateway=http://127.0.0.1:" + port);
    }

    /** The verse-of-the-day reference of that day, e.g. "John 3:16": day of year modulo the list. */
    public static String votdReference(Calendar day) throws IOException {
        GatewayServer data = new GatewayServer();
        data.load();
        return data.votdOf(day);
    }

    private String votdOf(Calendar day) {
        return votd.get(day.get(Calendar.DAY_OF_YEAR) % votd.size());
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String bookKey(String book) {
        String key = book.trim().replaceAll("\\s+", " ").toLowerCase();
        return key.equals("psalm") ? "psalms" : key;
    }

    /** Verses of "Book C:V" or "Book C:V-W" in order; null when the data lacks any of them. */
    private List<String[]> lookUp(String reference) {
        Matcher m = reference == null ? null : REFERENCE.matcher(reference);
        if (m == null || !m.matches()) return null;
        String book = bookKey(m.group(1));
        int chapter = Integer.parseInt(m.group(2));
        int from = Integer.parseInt(m.group(3));
        int to = m.group(4) == null ? from : Integer.parseInt(m.group(4));
        List<String[]> found = new ArrayList<>();
        for (int v = from; v <= to; v++) {
            String text = verses.get(book + "|" + chapter + "|" + v);
            if (text == null) return null;
            found.add(new String[]{String.valueOf(v), text});
        }
        return found.isEmpty() ? null : found;
    }

    private String passagePage(String search, String version) {
        List<String[]> found = lookUp(search);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><title>Bible Gateway stand-in</title></head>\n<body>\n");
        if (found == null) {
            page.append("<div class=\"content\">\n<h3>No results found.</h3>\n</div>\n</body>\n</html>\n");
            return page.toString();
        }
        Matcher m = REFERENCE.matcher(search);
        m.matches();
        String book = bookKey(m.group(1));
        String chapter = String.valueOf(Integer.parseInt(m.group(2)));
        // The passage is one line after the content div, as PullVerseGateway reads it. Verse 1 is
        // marked by the chapter number; the others by a verse number followed by a no-break space.
        page.append("<div class=\"passage-text\">\n<div class='passage-content passage-class-0'>\n")
                .append("<div class=\"version-").append(version == null ? "KJV" : version.replaceAll("[^A-Za-z0-9-]", ""))
                .append(" result-text-style-normal text-html\"><p>");
        for (int i = 0; i < found.size(); i++) {
            String verse = found.get(i)[0];
            if (i > 0) page.append(' ');
            page.append("<span class=\"text ").append(bookNames.get(book).replace(' ', '-'))
                    .append('-').append(chapter).append('-').append(verse).append("\">");
            if (verse.equals("1"))
                page.append("<span class=\"chapternum\">").append(chapter).append(NBSP).append("</span>");
            else
                page.append("<sup class=\"versenum\">").append(verse).append(NBSP).append("</sup>");
            page.append(found.get(i)[1].replace("LORD",
                    "<span style=\"font-variant: small-caps\" class=\"small-caps\">Lord</span>"));
            page.append("</span>");
        }
        page.append("</p></div>\n</div>\n</div>\n</body>\n</html>\n");
        return page.toString();
    }

    /** The feed's last title is the day's reference, which is all PullVofDay reads. */
    private String votdFeed(Calendar day) {
        String reference = votdOf(day);
        StringBuilder text = new StringBuilder();
        for (String[] verse : lookUp(reference))
            text.append(text.length() > 0 ? " " : "").append(verse[1]);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\">\n<channel>\n"
                + "<title>Verse of the Day (stand-in)</title>\n"
                + "<description>A verse each day.</description>\n"
                + "<item>\n<title>" + reference + "</title>\n"
                + "<description><![CDATA[\u201C" + text + "\u201D]]></description>\n"
                + "</item>\n</channel>\n</rss>\n";
    }

    /** passages.txt from the class path, else from stubs/stubserver/ under the working directory. */
    private void load() throws IOException {
        InputStream in = GatewayServer.class.getResourceAsStream("passages.txt");
        if (in == null) in = new FileInputStream("stubs/stubserver/passages.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] field = line.split("\\|", 4);
                if (field[0].equals("votd")) {
                    votd.add(field[1]);
                } else {
                    verses.put(bookKey(field[0]) + "|" + field[1] + "|" + field[2], field[3]);
                    bookNames.put(bookKey(field[0]), field[0]);
                }
            }
        } finally {
            reader.close();
        }
    }
}
