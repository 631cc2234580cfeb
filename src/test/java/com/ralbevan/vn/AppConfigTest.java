/*
 * Checks, against the stub server that each test starts, that a fetched config lands in
 * AppController. It also checks that the HTTP clients turn bad replies into error codes: a server
 * error gives 108, while a body cut short or a server that never answers gives 102. The broken
 * replies come from a bare socket server built inside the test.
 */
package com.ralbevan.vn;

import com.ralbevan.vn.activity.MyTestActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.LoadListener;
import com.ralbevan.vn.model.Category;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.CookieHttpClient;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.SettingsService;
import com.ralbevan.vn.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class AppConfigTest extends ServerTestBase {

    /** Fetches the config as the settings screen does, and waits until it is applied. */
    private static void fetchConfig() throws Exception {
        // Logging out first makes the config apply as for a guest, whatever an earlier test left
        // in the shared AppController.
        AppController.getInstance().setLoggedInUser(null);
        // SettingsService gets a live activity as its context; setup() drives it through create,
        // start and resume.
        MyTestActivity activity = Robolectric.buildActivity(MyTestActivity.class).setup().get();
        final boolean[] finished = new boolean[1];
        // onLoadFailed does nothing, so a failed fetch never sets the flag, and waitFor fails with
        // its ten-second timeout. A test that only calls fetchConfig therefore passes exactly when
        // the load finishes.
        new SettingsService(activity).fetchSettings(new LoadListener() {
            @Override
            public void onLoadFailed() {
            }

            @Override
            public void onLoadFinished() {
                finished[0] = true;
            }
        });
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return finished[0];
            }
        });
    }

    /**
     * A server on a free port that answers each request with the given bytes and then, if told,
     * resets the connection; otherwise it keeps the connection open without sending more.
     */
    private static ServerSocket rawServer(final String reply, final boolean reset) throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort. The
        // backlog is 5, and the socket is bound to loopback so only local clients connect.
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        // Reads and discards request lines up to the blank line that ends the
                        // headers, or up to end of stream. The reply is therefore written only
                        // after the client has sent its request; any body is ignored.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        client.getOutputStream().write(reply.getBytes("UTF-8"));
                        client.getOutputStream().flush();
                        // With reset off, the client socket is neither closed nor written to
                        // again, and the loop goes back to accept, so that connection stays open
                        // and silent.
                        if (reset) {
                            // The pause gives the client time to read the bytes already sent
                            // before the connection is torn down.
                            Thread.sleep(200);
                            // Linger on with a zero timeout makes close send a TCP reset instead
                            // of a normal end of stream, so the client sees an abrupt failure
                            // rather than a clean close.
                            client.setSoLinger(true, 0);
                            client.close();
                        }
                    }
                } catch (Exception e) {
                    // the test closed the server
                }
            }
        };
        // The thread is a daemon, so one left blocked in accept never keeps the test JVM alive.
        // Closing the ServerSocket makes accept throw, and the catch ends the loop.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    @Test
    public void fetchedConfigIsApplied() throws Exception {
        fetchConfig();

        ArrayList<Category> categories = AppController.getInstance().getCategories();
        assertEquals(3, categories.size());
        assertEquals("Kênh VTV", categories.get(0).getName());
        ArrayList<Channel> channels = AppController.getInstance().getChannels();
        assertEquals(5, channels.size());
        // The stored link does not contain the plain path; only AppUtils.cleanText turns it into
        // the stub server's playlist URL. Channel links therefore stay raw in AppController and
        // must be read through cleanText.
        assertFalse(channels.get(0).getLink().contains("live/"));
        assertEquals(StubServer.baseUrl() + "live/vtv1.m3u8", AppUtils.cleanText(channels.get(0).getLink()));
        assertEquals(StubServer.baseUrl() + "topup-info", AppController.getInstance().getPreferences().getTopupUrl());
        assertEquals("com.ralbevan.vn", AppController.getInstance().getAppUpdate().getPackageName());
    }

    @Test
    public void serverErrorGivesErrorResponse() {
        ApiResponse response = new HttpClient().request(AppController.getInstance().encodeUrl("t9mYpxWZ"), "POST",
                new ArrayList<com.ralbevan.vn.service.RequestParam>());
        // The route name goes through encodeUrl, as the app's routes do. The reply must be code
        // 108, with a message holding both 108 and 400, and no data.
        assertEquals(108, response.getCode());
        assertEquals("Không thể kết nối đến server (108_400)", response.getMessage());
        assertNull(response.getData());
    }

    @Test
    public void tv24EntryWithoutParamsDoesNotStopTheLoad() throws Exception {
        // Removing params from the getLinkTV24 entry of the served config must not stop the load,
        // because fetchConfig only returns once onLoadFinished runs.
        server.data().getJSONObject("config").getJSONObject("getLinkTV24").remove("params");
        fetchConfig();
    }

    @Test
    public void replyCutOffMidBodyIsAnError() throws Exception {
        // Content-Length promises 200 bytes, but only the 18-byte fragment follows before the
        // reset, so the body ends in the middle of the JSON.
        ServerSocket cut = rawServer("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 200\r\n\r\n"
                + "{\"code\":1,\"data\":[", true);
        String url = "http://127.0.0.1:" + cut.getLocalPort() + "/";
        try {
            // Each of the three client entry points must map the truncated reply to code 102.
            assertEquals(102, new HttpClient().request(url, "GET", null).getCode());
            assertEquals(102, new HttpClient().requestWithUserAgent(url, "GET", null, "VNTV").getCode());
            assertEquals(102, new CookieHttpClient().requestWithCookies(url, "GET", null, null).getCode());
        } finally {
            cut.close();
        }
    }

    @Test
    public void stalledReplyEndsInAnError() throws Exception {
        // With an empty reply and no reset, the server reads the request, sends nothing and holds
        // the connection open.
        ServerSocket stalled = rawServer("", false);
        final String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/";
        final ApiResponse[] result = new ApiResponse[1];
        // The request runs on its own thread so the test can bound its wait: join returns after 40
        // seconds even if the call is still blocked.
        Thread request = new Thread() {
            @Override
            public void run() {
                result[0] = new HttpClient().request(url, "GET", null);
            }
        };
        request.start();
        request.join(40000);
        stalled.close();
        // A null result means the call was still waiting after 40 seconds. The assertion therefore
        // passes only if HttpClient gives up on a silent connection by itself before then, with
        // code 102.
        assertNotNull(result[0]);
        assertEquals(102, result[0].getCode());
    }
}
