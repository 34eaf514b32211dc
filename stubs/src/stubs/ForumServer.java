package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * STAND-IN for the outside forum server, not part of the app: forums, topics, users, sessions,
 * subscriptions, read state and conversations kept in memory, seeded from stubs/data/forum.json
 * at each start. Calls are POSTs of form fields to /forum/api/NAME with the session token (given
 * by sign_in) in the X-Session header; answers are {"success", "message", "data"}. Pages are
 * 0-based ("page", "size"); topics come newest activity first.
 */
public class ForumServer implements HttpHandler {
    static class User { String id, name, display, password; }
    static class Node { String id, name, description; boolean isCategory; List<Node> children = new ArrayList<>(); }
    static class Topic { String id, forum, title, author, body, posted, last; List<String> replies = new ArrayList<>(); int views, likes; boolean sticky, ann, closed; }
    static class Subs { Set<String> topics = new LinkedHashSet<>(), forums = new LinkedHashSet<>(); }
    static class Conversation { String id, title, date, body; List<String> users; }
    static class Data {
        Map<String, Object> config;
        List<User> users;
        List<Node> forums;
        List<Topic> topics;
        Map<String, Subs> subscriptions;
        Map<String, Set<String>> read;
        List<Conversation> conversations;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final Map<String, String> sessions = new HashMap<>();

    public static void register(HttpServer server) throws IOException {
        server.createContext("/forum", new ForumServer());
    }

    ForumServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/forum.json"))) {
            data = gson.fromJson(reader, Data.class);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String token = exchange.getRequestHeaders().getFirst("X-Session");
        User me = token == null ? null : byId(sessions.get(token));
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        try {
            answer.put("data", answer(exchange.getRequestURI().getPath().replaceFirst("^/forum/api/", ""), p, me));
            answer.put("success", true);
        } catch (IllegalArgumentException ex) {
            answer.put("success", false);
            answer.put("message", ex.getMessage());
        } catch (UnsupportedOperationException ex) {
            status = 404;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(String call, Map<String, String> p, User me) {
        switch (call) {
            case "config":
                return data.config;
            case "sign_in": {
                User user = byName(p.get("name"));
                if (user == null || !user.password.equals(p.get("password"))) {
                    throw new IllegalArgumentException("Wrong user name or password.");
                }
                String newToken = UUID.randomUUID().toString();
                sessions.put(newToken, user.id);
                return Map.of("token", newToken, "userId", user.id, "userName", user.name);
            }
            case "session":
                return Map.of("userId", need(me).id, "userName", me.name);
            case "forums":
                return tree(data.forums, me);
            case "topics": {
                String mode = p.getOrDefault("mode", "");
                return page(topics(t -> t.forum.equals(p.get("forum"))
                        && (mode.equals("TOP") ? t.sticky : mode.equals("ANN") ? t.ann : !t.sticky && !t.ann)), p, me);
            }
            case "subscribed_topics": {
                Subs subs = subs(need(me));
                return page(topics(t -> subs.topics.contains(t.id)), p, me);
            }
            case "subscribed_forums": {
                Subs subs = subs(need(me));
                return flat(data.forums).stream().filter(n -> subs.forums.contains(n.id))
                        .map(n -> forum(n, me, false)).collect(Collectors.toList());
            }
            case "participated_topics": {
                User user = who(p, me);
                return page(topics(t -> t.author.equals(user.id) || t.replies.contains(user.id)), p, me);
            }
            case "unread_topics": {
                Set<String> read = read(need(me));
                return page(topics(t -> !read.contains(t.id)), p, me);
            }
            case "timeline":
                return page(topics(t -> true), p, me);
            case "started_topics": {
                User user = who(p, me);
                return views(topics(t -> t.author.equals(user.id)), me);
            }
            case "replied_topics": {
                User user = who(p, me);
                return views(topics(t -> t.replies.contains(user.id)), me);
            }
            case "search": {
                if (me == null && !Boolean.TRUE.equals(data.config.get("searchEnabled"))) {
                    throw new IllegalArgumentException("Please sign in to search.");
                }
                String q = p.getOrDefault("query", "").toLowerCase();
                return page(topics(t -> (t.title + " " + t.body).toLowerCase().contains(q)), p, me);
            }
            case "subscribe":
                subs(need(me)).topics.add(topic(p.get("topic")).id);
                return null;
            case "unsubscribe":
                subs(need(me)).topics.remove(topic(p.get("topic")).id);
                return null;
            case "new_topic": {
                need(me);
                Node forum = flat(data.forums).stream().filter(n -> n.id.equals(p.get("forum"))).findFirst().orElse(null);
                if (forum == null || forum.isCategory) {
                    throw new IllegalArgumentException("Topics can't be posted here.");
                }
                Topic t = new Topic();
                t.id = String.valueOf(data.topics.stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0) + 1);
                t.forum = forum.id;
                t.title = title(p);
                t.body = p.getOrDefault("body", "");
                t.author = me.id;
                t.posted = Instant.now().toString();
                data.topics.add(t);
                read(me).add(t.id);
                return Map.of("topicId", t.id);
            }
            case "new_conversation": {
                need(me);
                User to = byName(p.get("recipient"));
                if (to == null) {
                    throw new IllegalArgumentException("There is no user named " + p.get("recipient") + ".");
                }
                Conversation c = new Conversation();
                c.id = String.valueOf(data.conversations.size() + 1);
                c.title = title(p);
                c.body = p.getOrDefault("body", "");
                c.users = List.of(me.id, to.id);
                c.date = Instant.now().toString();
                data.conversations.add(c);
                return Map.of("conversationId", c.id);
            }
            case "conversations": {
                need(me);
                List<Conversation> mine = data.conversations.stream().filter(c -> c.users.contains(me.id))
                        .sorted(Comparator.comparing((Conversation c) -> c.date).reversed()).collect(Collectors.toList());
                List<Map<String, Object>> out = new ArrayList<>();
                for (Conversation c : slice(mine, p)) {
                    Map<String, Object> users = new LinkedHashMap<>();
                    for (String id : c.users) {
                        if (!id.equals(me.id)) {
                            users.put(byId(id).name, Map.of("username", byId(id).display, "icon_url", ""));
                        }
                    }
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", c.id);
                    m.put("name", users.keySet().iterator().next());
                    m.put("title", c.title);
                    m.put("date", Instant.parse(c.date).toEpochMilli());
                    m.put("users", users);
                    out.add(m);
                }
                return out;
            }
            default:
                throw new UnsupportedOperationException(call);
        }
    }

    private User need(User me) {
        if (me == null) {
            throw new IllegalArgumentException("Please sign in first.");
        }
        return me;
    }

    /** The user named by user_id or user_name, or the signed-in one. */
    private User who(Map<String, String> p, User me) {
        User user = p.containsKey("user_id") ? byId(p.get("user_id")) : p.containsKey("user_name") ? byName(p.get("user_name")) : me;
        if (user == null) {
            throw new IllegalArgumentException("No such user.");
        }
        return user;
    }

    private String title(Map<String, String> p) {
        String title = p.getOrDefault("title", "").trim();
        if (title.isEmpty()) {
            throw new IllegalArgumentException("A title is needed.");
        }
        return title;
    }

    private User byId(String id) {
        return data.users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    private User byName(String name) {
        return data.users.stream().filter(u -> u.name.equalsIgnoreCase(String.valueOf(name))).findFirst().orElse(null);
    }

    private Topic topic(String id) {
        return data.topics.stream().filter(t -> t.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such topic."));
    }

    private Subs subs(User me) {
        return data.subscriptions.computeIfAbsent(me.id, k -> new Subs());
    }

    private Set<String> read(User me) {
        return data.read.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
    }

    private List<Topic> topics(Predicate<Topic> filter) {
        return data.topics.stream().filter(filter)
                .sorted(Comparator.comparing((Topic t) -> t.last != null ? t.last : t.posted).reversed())
                .collect(Collectors.toList());
    }

    private <T> List<T> slice(List<T> all, Map<String, String> p) {
        int size = Integer.parseInt(p.get("size"));
        int from = Math.min(Integer.parseInt(p.get("page")) * size, all.size());
        return all.subList(from, Math.min(from + size, all.size()));
    }

    private List<Map<String, Object>> page(List<Topic> all, Map<String, String> p, User me) {
        return views(slice(all, p), me);
    }

    private List<Map<String, Object>> views(List<Topic> topics, User me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Topic t : topics) {
            User author = byId(t.author);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("forumId", t.forum);
            m.put("topicId", t.id);
            m.put("title", t.title);
            m.put("isSticky", t.sticky);
            m.put("isAnnouncement", t.ann);
            m.put("isClosed", t.closed);
            m.put("replyCount", t.replies.size());
            m.put("viewCount", t.views);
            m.put("likeCount", t.likes);
            m.put("authorName", author.display);
            m.put("authorLogin", author.name);
            m.put("postDate", Instant.parse(t.posted).toEpochMilli());
            if (t.last != null) {
                m.put("lastReplyDate", Instant.parse(t.last).toEpochMilli());
            }
            m.put("shortContent", t.body);
            m.put("isSubscribed", me != null && subs(me).topics.contains(t.id));
            m.put("isNew", me != null && !read(me).contains(t.id));
            out.add(m);
        }
        return out;
    }

    private List<Node> flat(List<Node> nodes) {
        List<Node> out = new ArrayList<>();
        for (Node n : nodes) {
            out.add(n);
            out.addAll(flat(n.children));
        }
        return out;
    }

    private List<Map<String, Object>> tree(List<Node> nodes, User me) {
        return nodes.stream().map(n -> forum(n, me, true)).collect(Collectors.toList());
    }

    private Map<String, Object> forum(Node n, User me, boolean withChildren) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("name", n.name);
        m.put("description", n.description);
        m.put("isCategory", n.isCategory);
        m.put("hasNewPosts", me != null && data.topics.stream().anyMatch(t -> t.forum.equals(n.id) && !read(me).contains(t.id)));
        if (withChildren) {
            m.put("children", tree(n.children, me));
        }
        return m;
    }
}
