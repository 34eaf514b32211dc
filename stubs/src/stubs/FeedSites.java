package stubs;

import com.sun.net.httpserver.HttpServer;

// SKELETON: to be implemented
public class FeedSites {
    public static void register(HttpServer server) { }
}
