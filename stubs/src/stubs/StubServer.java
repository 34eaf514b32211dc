package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * STAND-IN SERVER, not part of the app: the outside servers the app talks to can't be had here,
 * so this one program plays them on this machine: the feed sites (RSS, Atom and RDF files kept in
 * stubs/data), the media files the podcast feed encloses, and the forum server (state in memory,
 * seeded from stubs/data). Start: {@code java stubs.StubServer [port]}; tests start it
 * in-process with {@link #start(int)} on a free port.
 */
public class StubServer {
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        FeedSites.register(server);
        ForumServer.register(server);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
