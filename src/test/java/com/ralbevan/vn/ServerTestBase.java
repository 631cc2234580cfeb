package com.ralbevan.vn;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.fail;

/**
 * Runs each test with the stub server up, and waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, for at most ten seconds. */
    protected static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
