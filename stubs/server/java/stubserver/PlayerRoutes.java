/*
 * Stub server endpoints of the players (part of the stand-in for the servers the app's players
 * read): the streams themselves (HLS playlists announcing their size), and the sites the players'
 * resolvers turn a channel id into a stream with: the channel-group APIs (types 1, 2 and 3) and
 * the site API, vhtv1 pages, the vhtv2 and tv101 channel lists, talktv, tv101, tv24 (login with a
 * session cookie, then the page), hplus (API, then a page whose token is posted back), fptplay,
 * fptplay2 (login, then a token-bearing request), vmt, and sctv's simple_authen and channel_play.
 * Each reply is computed from the request (package, channel id, credentials, cookies, user
 * agent) and stubs/server/data/players.json; the app reaches the resolvers through its config
 * (config.json) and its endpoints resource.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a player's resolver requests by looking up a channel id in the data's resolverChannels
 * map (prefixed with the base URL) and returning that stream as plain text, as JSON data.url,
 * inside an HTML page, or inside a recipe or link encrypted by config. For each path in streams,
 * register adds a route that answers a one-entry HLS playlist with its resolution; paths under ua/
 * need playerUserAgent. The tv24, hplus and fptplay2 flows need calls in order, because their
 * later steps check the sessions set. An unknown channel or a failed check yields a 401, 403 or
 * 404 status, or code 0.
 */
class PlayerRoutes {
    private final StubServer server;
    private final ConfigRoutes config;
    /** Sessions handed out by the tv24 and hplus pages and tokens by fptplay2's login, until the server stops. */
    private final Set<String> sessions = new HashSet<String>();

    PlayerRoutes(StubServer server, ConfigRoutes config) {
        this.server = server;
        this.config = config;
    }

    private JSONObject data() {
        return server.data();
    }

    /** The stream URL of a resolver channel id, or null for an unknown id. */
    private String streamOf(String channel) throws Exception {
        JSONObject channels = data().getJSONObject("resolverChannels");
        return channel != null && channels.has(channel) ? StubServer.baseUrl() + channels.getString(channel) : null;
    }

    private static StubServer.Reply text(String text) {
        return text == null ? StubServer.Reply.status(404) : StubServer.Reply.text(text);
    }

    private static StubServer.Reply streamJson(String url) throws Exception {
        return url == null ? StubServer.Reply.status(404)
                : StubServer.Reply.json(new JSONObject().put("data", new JSONObject().put("url", url)));
    }

    void register() throws Exception {
        JSONObject streams = data().getJSONObject("streams");
        for (Iterator<String> paths = streams.keys(); paths.hasNext(); ) {
            final String path = paths.next();
            final String resolution = streams.getString(path);
            server.route(path, new StubServer.Route() {
                @Override
                public StubServer.Reply handle(StubServer.Request request) throws Exception {
                    if (path.startsWith("ua/") && !data().getString("playerUserAgent").equals(request.headers.get("user-agent"))) {
                        return StubServer.Reply.status(403);
                    }
                    StubServer.Reply reply = StubServer.Reply.text("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION="
                            + resolution + "\n" + path.replace(".m3u8", "/index.m3u8") + "\n");
                    reply.contentType = "application/vnd.apple.mpegurl";
                    return reply;
                }
            });
        }
        // Channel groups: type 1 answers the link itself, type 2 the recipe of a page and the
        // pattern the stream is read from (encrypted, as its group says), type 3 the page and
        // its site type for the site API.
        server.route("group/link", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                if (!config.knownPackage(request.param("package_name"))) {
                    return StubServer.Reply.status(403);
                }
                return text(streamOf(request.param("channel")));
            }
        });
        server.route("group/page", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                if (!config.knownPackage(request.param("package_name")) || streamOf(request.param("channel")) == null) {
                    return StubServer.Reply.status(404);
                }
                return StubServer.Reply.text(config.encrypt(new JSONObject()
                        .put("url", StubServer.baseUrl() + "page?channel=" + request.param("channel"))
                        .put("pattern", "file: ?\"([^\"]+)\"")
                        .put("user_agent", data().getString("pageUserAgent"))
                        .put("request_method", "GET").toString()));
            }
        });
        server.route("group/site", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                if (!config.knownPackage(request.param("package_name")) || streamOf(request.param("channel")) == null) {
                    return StubServer.Reply.status(404);
                }
                return StubServer.Reply.json(new JSONObject()
                        .put("url", StubServer.baseUrl() + "page?channel=" + request.param("channel"))
                        .put("site_type", "jwplayer")
                        .put("user_agent", data().getString("pageUserAgent"))
                        .put("request_method", "GET"));
            }
        });
        // A player page: served only to the page user agent.
        server.route("page", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String stream = streamOf(request.param("channel"));
                if (stream == null || !data().getString("pageUserAgent").equals(request.headers.get("user-agent"))) {
                    return StubServer.Reply.status(403);
                }
                return StubServer.Reply.text("<html><body><div id=\"player\"></div><script>jwplayer(\"player\").setup({file: \""
                        + stream + "\"});</script></body></html>");
            }
        });
        // The site API: reads the stream out of a posted page by its site type.
        server.route("change-content", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String content = request.param("content");
                Matcher matcher = Pattern.compile("file: ?\"([^\"]+)\"").matcher(content == null ? "" : content);
                if (!config.knownPackage(request.param("package_name")) || !"jwplayer".equals(request.param("siteType")) || !matcher.find()) {
                    return StubServer.Reply.status(404);
                }
                return StubServer.Reply.text(config.encrypt(matcher.group(1)));
            }
        });
        server.route("vhtv1", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String stream = streamOf(request.param("id"));
                if (stream == null || !data().getString("pageUserAgent").equals(request.headers.get("user-agent"))) {
                    return StubServer.Reply.status(404);
                }
                return StubServer.Reply.text("<html><body><iframe width='100%' src='" + stream + "'></iframe></body></html>");
            }
        });
        // The lists the home screen loads for vhtv2= and tv101= links.
        server.route("vhtv2/channels", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                if (!config.knownPackage(request.param("package_name"))) {
                    return StubServer.Reply.status(403);
                }
                JSONArray list = new JSONArray();
                JSONArray names = data().getJSONArray("vhtv2Channels");
                for (int i = 0; i < names.length(); i++) {
                    list.put(new JSONObject().put("name", names.getString(i)).put("url", streamOf(names.getString(i))));
                }
                return StubServer.Reply.json(new JSONObject().put("data", list));
            }
        });
        server.route("tv101/channels", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                if (!config.knownPackage(request.param("package_name"))) {
                    return StubServer.Reply.status(403);
                }
                JSONArray list = new JSONArray();
                JSONObject channels = data().getJSONObject("tv101Channels");
                for (Iterator<String> names = channels.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONArray servers = channels.getJSONArray(name);
                    StringBuilder links = new StringBuilder();
                    for (int i = 0; i < servers.length(); i++) {
                        String server = servers.getString(i);
                        links.append(i > 0 ? "," : "").append(server.startsWith("tv=") ? server : streamOf(server));
                    }
                    list.put(new JSONObject().put("name", name).put("links", links.toString()));
                }
                return StubServer.Reply.json(new JSONObject().put("data", list));
            }
        });
        server.route("talktv", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String stream = streamOf(request.param("channel"));
                return StubServer.Reply.json(stream == null ? new JSONObject().put("message", "Kênh không tồn tại")
                        : new JSONObject().put("streamPath", stream));
            }
        });
        server.route("tv101", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                if (!"POST".equals(request.method) || !data().getString("tv101Key").equals(request.param("key"))) {
                    return StubServer.Reply.status(403);
                }
                return text(streamOf(request.param("id")));
            }
        });
        // tv24: the login hands out a session cookie; the page shows the stream only to it and
        // the login link to anyone else.
        server.route("tv24/login", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                JSONObject accounts = data().getJSONObject("tv24Accounts");
                String user = request.param("username");
                boolean success = user != null && accounts.has(user) && accounts.getString(user).equals(request.param("password"));
                StubServer.Reply reply = StubServer.Reply.json(new JSONObject().put("success", success));
                if (success) {
                    reply.headers.put("Set-Cookie", "tv24session=" + newSession() + "; Path=/");
                }
                return reply;
            }
        });
        server.route("tv24/page", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String stream = streamOf(request.param("channel"));
                if (stream == null) {
                    return StubServer.Reply.status(404);
                }
                if (!sessions.contains(cookie(request, "tv24session"))) {
                    return StubServer.Reply.text("<html><body><a href=\"" + StubServer.baseUrl() + "dang-nhap\">Đăng nhập</a>"
                            + "<video><source src=\"" + StubServer.baseUrl() + "dang-nhap.m3u8\"></video></body></html>");
                }
                return StubServer.Reply.text("<html><body><video><source src=\"" + stream + "\"></video></body></html>");
            }
        });
        // hplus: the API names the page; the page hands out a token with a session cookie, and
        // the same session posting the token back from that page gets the stream.
        server.route("hplus/api", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                if (!config.knownPackage(request.param("package_name")) || streamOf(request.param("channel")) == null) {
                    return StubServer.Reply.status(404);
                }
                return StubServer.Reply.text(config.encrypt(new JSONObject()
                        .put("url", StubServer.baseUrl() + "hplus/page?channel=" + request.param("channel"))
                        .put("pattern", "data-token=\"([^\"]+)\"")
                        .put("user_agent", data().getString("pageUserAgent")).toString()));
            }
        });
        server.route("hplus/page", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String stream = streamOf(request.param("channel"));
                if (stream == null || !data().getString("pageUserAgent").equals(request.headers.get("user-agent"))) {
                    return StubServer.Reply.status(403);
                }
                if ("GET".equals(request.method)) {
                    String session = newSession();
                    StubServer.Reply reply = StubServer.Reply.text("<div id=\"hplayer\" data-token=\"" + session + "\"></div>");
                    reply.headers.put("Set-Cookie", "hsession=" + session + "; Path=/");
                    return reply;
                }
                String session = cookie(request, "hsession");
                boolean fromPage = (StubServer.baseUrl() + request.path + "?channel=" + request.param("channel")).equals(request.headers.get("referer"));
                if (!fromPage || !sessions.contains(session) || !session.equals(request.param("url")) || !"1".equals(request.param("type"))) {
                    return StubServer.Reply.status(403);
                }
                return StubServer.Reply.text(stream);
            }
        });
        // fptplay: the stream API, and the token API that gives a link with this hour's key.
        server.route("fptplay/stream", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String stream = streamOf(request.param("id"));
                boolean live = "live".equals(request.param("type"));
                if (stream == null || live != stream.contains("/live/")) {
                    return StubServer.Reply.status(404);
                }
                return streamJson(stream + "?key=" + hourKey());
            }
        });
        server.route("fptplay/token", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return streamJson(streamOf("vtv1") + "?key=" + hourKey());
            }
        });
        server.route("fptplay2/login", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                JSONObject accounts = data().getJSONObject("tv24Accounts");
                String user = request.param("username");
                if (user == null || !accounts.has(user) || !accounts.getString(user).equals(request.param("password"))) {
                    return StubServer.Reply.status(401);
                }
                return StubServer.Reply.json(new JSONObject().put("data", new JSONObject()
                        .put("access_token", newSession()).put("access_token_type", "Bearer")));
            }
        });
        server.route("fptplay2/stream", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                String authorization = request.headers.get("authorization");
                if (authorization == null || !sessions.contains(authorization.replace("Bearer ", ""))) {
                    return StubServer.Reply.status(401);
                }
                return streamJson(streamOf(request.param("id")));
            }
        });
        server.route("vmt/country", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return StubServer.Reply.json(new JSONObject().put("country", data().getString("vmtCountry")));
            }
        });
        server.route("vmt/channel", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return streamJson(streamOf(request.param("id")));
            }
        });
        // sctv: simple_authen answers the product's API to a device that sends the token and its MAC.
        server.route("sctv/simple_authen", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                JSONObject sctv = data().getJSONObject("config").getJSONObject("sctv");
                if (!sctv.getString("token").equals(request.param("tok")) || request.param("mac_device") == null) {
                    return StubServer.Reply.result(0, "Thiết bị không hợp lệ", new JSONObject().put("data", new JSONArray()));
                }
                return StubServer.Reply.result(1, "Success", new JSONObject().put("data", new JSONArray().put(new JSONObject()
                        .put("URL_API", config.withBase(sctv.getString("api"))).put("PRODUCT_ID", sctv.getString("product_id")))));
            }
        });
        // sctv: channel_play answers the channel's stream when the token and the category match.
        server.route("sctv/channel_play", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                JSONObject sctv = data().getJSONObject("config").getJSONObject("sctv");
                JSONObject channels = data().getJSONObject("sctvChannels");
                String id = request.param("channel_id");
                if (!sctv.getString("token").equals(request.param("tok")) || id == null || !channels.has(id)) {
                    return StubServer.Reply.result(0, "Kênh không tồn tại", new JSONObject().put("data", new JSONArray()));
                }
                JSONObject channel = channels.getJSONObject(id);
                String cate = request.param("cate_id");
                if (!"-10".equals(cate) && !channel.getString("cate").equals(cate)) {
                    return StubServer.Reply.result(0, "Kênh không tồn tại", new JSONObject().put("data", new JSONArray()));
                }
                return StubServer.Reply.result(1, "Success", new JSONObject().put("data", new JSONArray()
                        .put(new JSONObject().put("RESULT_URL", streamOf(channel.getString("channel"))))));
            }
        });
    }

    private String newSession() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return session;
    }

    private static String cookie(StubServer.Request request, String name) {
        String header = request.headers.get("cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    /** The fptplay key of the current hour. */
    private static String hourKey() {
        return "k" + Long.toString(System.currentTimeMillis() / 3600000L, 36);
    }
}
