package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * STAND-IN FEED SITES, not part of the app: the feed sites and the podcast's media host the app
 * reads can't be had here. Serves the feed files in stubs/data/feeds under /feeds/ ("{base}" in a
 * file becomes http://&lt;the request's Host&gt;, so links and enclosures are absolute),
 * /feeds/many.rss?count=N (N generated items, 60 by default) and the media files in
 * stubs/data/media under /media/. Anything else under these paths answers 404.
 */
public class FeedSites {
    private static final File DATA = new File("stubs/data");

    public static void register(HttpServer server) {
        server.createContext("/feeds/", FeedSites::feed);
        server.createContext("/media/", FeedSites::media);
    }

    private static void feed(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String body;
        if (name.equals("many.rss")) {
            String query = exchange.getRequestURI().getQuery();
            body = many(query != null && query.startsWith("count=") ? Integer.parseInt(query.substring(6)) : 60);
        } else {
            File file = new File(DATA, "feeds/" + name);
            if (name.contains("/") || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        String type = name.endsWith(".atom") ? "application/atom+xml" : name.endsWith(".rdf") ? "application/rdf+xml" : "application/rss+xml";
        send(exchange, 200, type + "; charset=utf-8", body.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    /** An RSS feed of count items, newest first, one hour apart. */
    private static String many(int count) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Many</title>\n");
        for (int i = 1; i <= count; i++) {
            sb.append(String.format("<item><title>Item %d</title><link>{base}/articles/many-%d</link><guid isPermaLink=\"false\">many-%d</guid>"
                    + "<pubDate>%s</pubDate><description>Generated item %d.</description></item>\n", i, i, i,
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.of(2024, 6, 1, 0, 0, 0, 0, ZoneOffset.UTC).minusHours(i)), i));
        }
        return sb.append("</channel></rss>\n").toString();
    }

    private static void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(DATA, "media/" + name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".wav") ? "audio/wav" : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
