package com.jalnoza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnoza.stub.LoginServer;
import com.jalnoza.util.ActivityCollector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Starts the login stand-in on a free port of 127.0.0.1 and points the app's API setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static LoginServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LoginServer(0);
        System.setProperty("yfcater.api", "http://127.0.0.1:" + server.port() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void forgetActivitiesOfEarlierTests() {
        ActivityCollector.activities.clear();
    }

    /** Runs the main looper until done holds: answers come back from RxJava's io threads. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
