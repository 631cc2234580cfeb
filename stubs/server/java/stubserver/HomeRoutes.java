/*
 * Stub server endpoints of the home screen (part of the stand-in for the app's API server): the
 * live events of the events tab, a channel's schedule for a date, and the push-token
 * registration, each computed from the request and stubs/server/data/home.json.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeRoutes {
    private final StubServer server;
    private final ConfigRoutes config;
    HomeRoutes(StubServer server, ConfigRoutes config) {
        this.server = server;
        this.config = config;
    }

    void register() {
        server.route("==AbpZXZ", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return liveEvents(request);
            }
        });
        server.route("schedule", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return schedule(request);
            }
        });
        server.route("=Y2Yt10bilGblViMGJXZnl2c0Vmc", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return registerToken(request);
            }
        });
    }

    private StubServer.Reply liveEvents(StubServer.Request request) throws Exception {
        if (!config.knownPackage(request.param("package_name"))) {
            return StubServer.Reply.result(0, "Ứng dụng không được hỗ trợ", null);
        }
        JSONArray events = new JSONArray();
        JSONArray source = server.data().getJSONArray("liveEvents");
        for (int i = 0; i < source.length(); i++) {
            JSONObject event = new JSONObject(source.getJSONObject(i).toString());
            event.put("link", config.encrypt(config.withBase(event.getString("link"))));
            events.put(event);
        }
        return StubServer.Reply.result(1, "Success", new JSONObject().put("data", events));
    }

    /** The schedule of channelId for the date dateSchedule (dd/MM/yyyy) as HTML, or "" for none. */
    private StubServer.Reply schedule(StubServer.Request request) throws Exception {
        JSONObject schedules = server.data().getJSONObject("schedules");
        String channelId = request.param("channelId");
        if (channelId == null || !schedules.has(channelId)) {
            return StubServer.Reply.text("");
        }
        StringBuilder html = new StringBuilder("<p><b>" + request.param("dateSchedule") + "</b></p>");
        JSONArray programs = schedules.getJSONArray(channelId);
        for (int i = 0; i < programs.length(); i++) {
            html.append("<p>").append(programs.getString(i)).append("</p>");
        }
        return StubServer.Reply.text(html.toString());
    }

    /**
     * Keeps the device's token in the data ("tokens", by device id) and counts the registrations;
     * the body is 1 when it is kept, 0 for a request without one.
     */
    private StubServer.Reply registerToken(StubServer.Request request) throws Exception {
        String token = request.param("fcmToken");
        String device = request.param("appUniqueDeviceId");
        if (!config.knownPackage(request.param("package_name")) || token == null || token.isEmpty() || device == null) {
            return StubServer.Reply.text("0");
        }
        JSONObject data = server.data();
        data.put("tokens", data.optJSONObject("tokens") == null ? new JSONObject() : data.getJSONObject("tokens"));
        data.getJSONObject("tokens").put(device, token);
        data.put("tokenRegistrations", data.optInt("tokenRegistrations") + 1);
        return StubServer.Reply.text("1");
    }
}
