/*
 * Serves an in-memory forum over XML-RPC on the loopback address. Users, forums, topics,
 * subscriptions, read marks and conversations are seeded from the forum-seed.txt resource. Every
 * call goes to handle, which checks the first two arguments as user name and password. handle
 * answers the listing, search and login methods for anyone, and the rest only for a signed-in
 * user. Results are maps with a success flag. Topic lists are sorted newest last post first and
 * cut by start and count arguments.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/** Stand-in for the real forum server, which can't be had here: an in-memory XML-RPC forum seeded from forum-seed.txt. */
public class ForumServer {
    static class Forum { String id, parent, title; }
    static class Topic { String id, forum, title, text, author; Date created, last; boolean sticky, ann, closed, deleted; int views, likes; List<String> replies = new ArrayList<>(); }
    static class User { String name, password, avatar; Set<String> topicSubs = new LinkedHashSet<>(), forumSubs = new LinkedHashSet<>(), read = new HashSet<>(); }
    static class Conv { String id, author, title, text; List<String> people; Date date; }

    final Map<String, Forum> forums = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Conv> convs = new ArrayList<>();
    int nextId = 1000;
    WebServer web;

    public static ForumServer start(int port) {
        try {
            ForumServer s = new ForumServer();
            s.seed();
            s.web = new WebServer(port, InetAddress.getLoopbackAddress());
            XmlRpcServer xs = s.web.getXmlRpcServer();
            XmlRpcServerConfigImpl cfg = new XmlRpcServerConfigImpl();
            cfg.setEnabledForExtensions(false);
            xs.setConfig(cfg);
            xs.setHandlerMapping(name -> req -> {
                Object[] a = new Object[req.getParameterCount()];
                for (int i = 0; i < a.length; i++) a[i] = req.getParameter(i);
                return s.handle(name, a);
            });
            s.web.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() { return "http://127.0.0.1:" + web.getPort() + "/"; }

    public void stop() { web.shutdown(); }

    public static void main(String[] args) throws Exception {
        ForumServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println(s.getUrl());
        Thread.currentThread().join();
    }

    void seed() throws Exception {
        long base = System.currentTimeMillis() / 1000 * 1000;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(ForumServer.class.getResourceAsStream("/forum-seed.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "user": { User u = new User(); u.name = f[1]; u.password = f[2]; u.avatar = f[3]; users.put(u.name, u); break; }
                    case "forum": { Forum o = new Forum(); o.id = f[1]; o.parent = f[2]; o.title = f[3]; forums.put(o.id, o); break; }
                    case "series":
                        for (int n = 1, c = Integer.parseInt(f[2]); n <= c; n++) {
                            Topic t = topic(f[1] + "-" + n, f[1], f[3] + " " + n, "Text of " + f[3] + " " + n, f[4]);
                            t.last = new Date(base - n * 3600_000L); t.created = new Date(t.last.getTime() - 3600_000L); t.views = n;
                        }
                        break;
                    case "topic": {
                        Topic t = topic(f[1], f[2], f[10], f[11], f[8]);
                        t.sticky = f[3].contains("s"); t.ann = f[3].contains("a"); t.closed = f[3].contains("c"); t.deleted = f[3].contains("d");
                        t.created = new Date(base - Long.parseLong(f[4]) * 60_000); t.last = new Date(base - Long.parseLong(f[5]) * 60_000);
                        t.views = Integer.parseInt(f[6]); t.likes = Integer.parseInt(f[7]);
                        if (!f[9].isEmpty()) t.replies.addAll(List.of(f[9].split(",")));
                        break;
                    }
                    case "subs": (f[2].equals("topics") ? users.get(f[1]).topicSubs : users.get(f[1]).forumSubs).addAll(List.of(f[3].split(","))); break;
                    case "read": users.get(f[1]).read.addAll(List.of(f[2].split(","))); break;
                    case "conv": {
                        Conv c = new Conv(); c.id = f[1]; c.date = new Date(base - Long.parseLong(f[2]) * 60_000); c.author = f[3];
                        c.people = List.of(f[4].split(",")); c.title = f[5]; c.text = f[6]; convs.add(c);
                        break;
                    }
                    default: throw new IllegalArgumentException("Bad seed line: " + line);
                }
            }
        }
    }

    Topic topic(String id, String forum, String title, String text, String author) {
        Topic t = new Topic(); t.id = id; t.forum = forum; t.title = title; t.text = text; t.author = author;
        topics.put(id, t);
        return t;
    }

    /** Every method takes userName and password first; failures are {success:false, message}. */
    synchronized Object handle(String m, Object[] a) {
        User me = users.get(s(a, 0));
        if (me != null && !me.password.equals(s(a, 1))) me = null;
        switch (m) {
            case "forums.list": return ok("items", tree("-1"));
            case "user.login": {
                if (s(a, 0).isEmpty() || s(a, 1).isEmpty()) return fail("User name and password are required");
                User u = users.get(s(a, 0));
                if (u == null) return fail("Unknown user");
                if (!u.password.equals(s(a, 1))) return fail("Wrong password");
                return ok("avatar", u.avatar);
            }
            case "topics.list": {
                String mode = s(a, 3);
                return page(me, t -> t.forum.equals(s(a, 2)) && (mode.equals("TOP") ? t.sticky : mode.equals("ANN") ? t.ann : !t.sticky && !t.ann), a, 4);
            }
            case "topics.timeline": return page(me, t -> !t.deleted, a, 2);
            case "topics.search": {
                String q = s(a, 2).toLowerCase(Locale.ROOT);
                return page(me, t -> !t.deleted && (t.title.toLowerCase(Locale.ROOT).contains(q) || t.text.toLowerCase(Locale.ROOT).contains(q)), a, 3);
            }
            case "topics.startedBy": case "topics.repliedBy": {
                String n = s(a, 2);
                if (!users.containsKey(n)) return fail("Unknown user");
                boolean started = m.equals("topics.startedBy");
                return ok("items", list(me, t -> !t.deleted && (started ? t.author.equals(n) : t.replies.contains(n))));
            }
            case "topics.participated": {
                String n = s(a, 2).isEmpty() && me != null ? me.name : s(a, 2);
                if (!users.containsKey(n)) return fail(n.isEmpty() ? "Please sign in" : "Unknown user");
                return page(me, t -> !t.deleted && (t.author.equals(n) || t.replies.contains(n)), a, 3);
            }
        }
        if (me == null) return fail("Please sign in");
        User u = me;
        switch (m) {
            case "topics.unread": return page(u, t -> !t.deleted && !u.read.contains(t.id), a, 2);
            case "topics.subscribed": return ok("items", list(u, t -> u.topicSubs.contains(t.id)));
            case "forums.subscribed": {
                List<Object> l = new ArrayList<>();
                for (String id : u.forumSubs) if (forums.containsKey(id)) l.add(forum(forums.get(id)));
                return ok("items", l);
            }
            case "topics.subscribe": case "topics.unsubscribe": {
                if (!topics.containsKey(s(a, 2))) return fail("Unknown topic");
                if (m.equals("topics.subscribe")) u.topicSubs.add(s(a, 2)); else u.topicSubs.remove(s(a, 2));
                return ok();
            }
            case "topics.create": {
                if (!forums.containsKey(s(a, 2))) return fail("Unknown forum");
                if (s(a, 3).isBlank()) return fail("Title is required");
                Topic t = topic(String.valueOf(nextId++), s(a, 2), s(a, 3).trim(), s(a, 4), u.name);
                t.created = t.last = new Date();
                return ok("id", t.id);
            }
            case "conversations.list": {
                List<Conv> l = new ArrayList<>();
                for (Conv c : convs) if (c.people.contains(u.name)) l.add(c);
                l.sort((x, y) -> y.date.compareTo(x.date));
                List<Object> out = new ArrayList<>();
                for (Conv c : slice(l, a, 2)) {
                    Map<String, Object> people = new HashMap<>();
                    for (String p : c.people) {
                        User pu = users.get(p);
                        people.put(p, Map.of("icon_url", pu == null ? "" : pu.avatar, "username", p.getBytes(StandardCharsets.UTF_8)));
                    }
                    out.add(Map.of("id", c.id, "author", c.author, "title", c.title, "date", c.date, "participants", people));
                }
                return ok("items", out);
            }
            case "conversations.create": {
                if (!users.containsKey(s(a, 2))) return fail("Unknown user");
                if (s(a, 3).isBlank()) return fail("Title is required");
                Conv c = new Conv(); c.id = String.valueOf(nextId++); c.author = u.name; c.people = List.of(u.name, s(a, 2));
                c.title = s(a, 3).trim(); c.text = s(a, 4); c.date = new Date(); convs.add(c);
                return ok("id", c.id);
            }
            default: return fail("Unknown method " + m);
        }
    }

    static String s(Object[] a, int i) { return i < a.length && a[i] != null ? a[i].toString() : ""; }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> fail(String message) { return Map.of("success", false, "message", message); }

    static <T> List<T> slice(List<T> l, Object[] a, int i) {
        int start = Math.max(0, Math.min(l.size(), Integer.parseInt(s(a, i)))), count = Math.max(0, Integer.parseInt(s(a, i + 1)));
        return l.subList(start, Math.min(l.size(), start + count));
    }

    /** Matching topics as structs for the caller, newest last post first. */
    List<Object> list(User me, Predicate<Topic> p) {
        List<Topic> l = new ArrayList<>();
        for (Topic t : topics.values()) if (p.test(t)) l.add(t);
        l.sort((x, y) -> y.last.compareTo(x.last));
        List<Object> out = new ArrayList<>();
        for (Topic t : l) {
            Map<String, Object> r = new HashMap<>();
            r.put("id", t.id); r.put("forum_id", t.forum); r.put("forum_name", forums.get(t.forum).title);
            r.put("title", t.title); r.put("author", t.author);
            r.put("last_author", t.replies.isEmpty() ? t.author : t.replies.get(t.replies.size() - 1));
            r.put("excerpt", t.text.length() > 100 ? t.text.substring(0, 100) : t.text);
            r.put("avatar", users.containsKey(t.author) ? users.get(t.author).avatar : "");
            r.put("created", t.created); r.put("last", t.last);
            r.put("replies", t.replies.size()); r.put("views", t.views); r.put("likes", t.likes);
            r.put("sticky", t.sticky); r.put("announcement", t.ann); r.put("closed", t.closed); r.put("deleted", t.deleted);
            r.put("subscribed", me != null && me.topicSubs.contains(t.id));
            r.put("read", me != null && me.read.contains(t.id));
            out.add(r);
        }
        return out;
    }

    Map<String, Object> page(User me, Predicate<Topic> p, Object[] a, int i) {
        List<Object> l = list(me, p);
        return ok("items", new ArrayList<>(slice(l, a, i)), "total", l.size());
    }

    Map<String, Object> forum(Forum f) { return new HashMap<>(Map.of("id", f.id, "parent", f.parent, "title", f.title)); }

    List<Object> tree(String parent) {
        List<Object> l = new ArrayList<>();
        for (Forum f : forums.values()) {
            if (!f.parent.equals(parent)) continue;
            Map<String, Object> r = forum(f);
            r.put("children", tree(f.id));
            l.add(r);
        }
        return l;
    }
}
