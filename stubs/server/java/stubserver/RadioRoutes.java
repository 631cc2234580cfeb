/*
 * Stub server endpoint of the radio stations (part of the stand-in for the app's API server): the
 * list RadioActivity posts to, {"code", "message", "data": [{id, title, image, link, description}]}
 * for a package the server serves, and the stations' streams.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class RadioRoutes {
    private final StubServer server;

    RadioRoutes(StubServer server) {
        this.server = server;
    }

    void register() throws Exception {
        server.media(server.data().getJSONArray("radios").toString(), "radio", "audio/mpeg");
        server.route("radios", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return radios(request);
            }
        });
    }

    private StubServer.Reply radios(StubServer.Request request) throws Exception {
        ConfigRoutes config = new ConfigRoutes(server);
        String packageName = request.param("package_name");
        if (packageName == null) {
            return StubServer.Reply.status(400);
        }
        if (!config.knownPackage(packageName)) {
            return StubServer.Reply.result(0, "Ứng dụng không được hỗ trợ", null);
        }
        JSONArray radios = new JSONArray(config.withBase(server.data().getJSONArray("radios").toString()));
        return StubServer.Reply.result(1, "Success", new JSONObject().put("data", radios));
    }
}
