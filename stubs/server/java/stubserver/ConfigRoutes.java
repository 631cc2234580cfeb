/*
 * Stub server endpoints of the app config (part of the stand-in for the app's API server): the
 * config SplashActivity and SettingsService post to. Channel links go out encrypted with the
 * data keys, the config block reversed base64, the keys base64, as the app reads them.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class ConfigRoutes {
    private final StubServer server;

    ConfigRoutes(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("t9mYpxWZ", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return appConfig(request);
            }
        });
    }

    /** Whether the package is one the server serves; null package_name means a malformed request. */
    boolean knownPackage(String packageName) throws Exception {
        JSONArray packages = server.data().getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getString(i).equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private StubServer.Reply appConfig(StubServer.Request request) throws Exception {
        String packageName = request.param("package_name");
        if (packageName == null) {
            return StubServer.Reply.status(400);
        }
        if (!knownPackage(packageName)) {
            return StubServer.Reply.result(0, "Ứng dụng không được hỗ trợ", null);
        }
        JSONObject data = server.data();
        JSONObject keys = data.getJSONObject("keys");
        JSONObject result = new JSONObject();
        result.put("privateKey", new JSONObject()
                .put("ivKey", base64(keys.getString("iv")))
                .put("secretKey", base64(keys.getString("key"))));
        result.put("appVersion", data.getJSONObject("appVersion"));
        result.put("category", data.getJSONArray("categories"));
        JSONArray channels = new JSONArray();
        JSONArray source = data.getJSONArray("channels");
        for (int i = 0; i < source.length(); i++) {
            JSONObject channel = new JSONObject(source.getJSONObject(i).toString());
            channel.put("link", encrypt(withBase(channel.getString("link"))));
            channels.put(channel);
        }
        result.put("channel", channels);
        String config = withBase(data.getJSONObject("config").toString());
        result.put("config", new StringBuilder(base64(config)).reverse().toString());
        return StubServer.Reply.result(1, "Success", new JSONObject().put("data", result));
    }

    /** The data files write this server's address as {base}. */
    String withBase(String text) {
        return text.replace("{base}", StubServer.baseUrl());
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** AES/CBC with the data keys, the text zero-filled to whole blocks, then base64. */
    String encrypt(String text) throws Exception {
        JSONObject keys = server.data().getJSONObject("keys");
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, block, 0, plain.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(keys.getString("key").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(keys.getString("iv").getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(block));
    }
}
