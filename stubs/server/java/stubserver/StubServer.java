/*
 * Stand-in for the app's API server, which cannot be had: one small HTTP server on 127.0.0.1 that
 * answers each endpoint the app calls from the data files in stubs/server/data (each file's
 * top-level keys, one file per area, merged into one data object). Every reply is
 * computed from the request (package, credentials, filters, paging). The app reaches it through
 * its endpoints resource (res/values/endpoints.xml): the base URL points here and each path is the
 * app's own opaque endpoint token or a plain path name. Areas add their endpoints in their own
 * Routes class, registered in the constructor.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final int PORT = 18089;

    /** One endpoint: computes the reply to a request. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public String path;
        public String method;
        public Map<String, String> params = new HashMap<String, String>();
        public Map<String, String> headers = new HashMap<String, String>();

        public String param(String name) {
            return params.get(name);
        }
    }

    public static class Reply {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body;
        public Map<String, String> headers = new HashMap<String, String>();

        public static Reply text(String text) {
            Reply reply = new Reply();
            reply.contentType = "text/plain; charset=utf-8";
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        public static Reply json(JSONObject json) {
            Reply reply = text(json.toString());
            reply.contentType = "application/json; charset=utf-8";
            return reply;
        }

        /** The app's reply shape: {"code": code, "message": message} plus the given fields. */
        public static Reply result(int code, String message, JSONObject fields) throws Exception {
            JSONObject json = fields == null ? new JSONObject() : fields;
            json.put("code", code);
            json.put("message", message);
            return json(json);
        }

        public static Reply status(int status) {
            Reply reply = text("");
            reply.status = status;
            return reply;
        }
    }

    private final JSONObject data;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private HttpServer server;

    public StubServer(File dataDir) throws Exception {
        data = new JSONObject();
        File[] files = dataDir.listFiles();
        for (File file : files) {
            JSONObject part = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, part.get(key));
            }
        }
        ConfigRoutes config = new ConfigRoutes(this);
        config.register();
        new HomeRoutes(this, config).register();
        new RadioRoutes(this).register();
        new AccountRoutes(this, config).register();
        new EntertainmentRoutes(this).register();
        new PlayerRoutes(this, config).register();
    }

    public JSONObject data() {
        return data;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /**
     * Serves every link of the data text (JSON, where "/" may be written "\/") that stands in the
     * folder on this server ({base}folder/...) as a media file of the content type. The players
     * here decode nothing, so the file's body is its own name.
     */
    public void media(String text, String folder, final String contentType) {
        Matcher matcher = Pattern.compile("\\{base\\}(" + folder + "/[^\"]+)").matcher(text.replace("\\/", "/"));
        while (matcher.find()) {
            route(matcher.group(1), new Route() {
                @Override
                public Reply handle(Request request) {
                    Reply reply = Reply.text(request.path);
                    reply.contentType = contentType;
                    return reply;
                }
            });
        }
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath().substring(1);
            for (String name : exchange.getRequestHeaders().keySet()) {
                request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            }
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), request.params);
            Route route = routes.get(request.path);
            reply = route == null ? Reply.status(404) : route.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        stub.start();
        System.out.println("Stub server on " + baseUrl());
    }
}
