package com.dralevik.foldio360.network;

import com.dralevik.foldio360.MainApplication;
import com.dralevik.foldio360.main.LoginManager;

import org.junit.rules.ExternalResource;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The tests' side of the stand-in server (stubs/standin). FoldioService reads foldio.api.url once
 * per JVM, so before the first test of the run (whichever class it is) a free loopback port is
 * taken from a stand-in started on port 0 and named in foldio.api.url and foldio.dslr.url; tests
 * that need the server start it on that port and stop it after, so other tests find nothing there.
 */
@DoNotInstrument
public class StandIn implements TestEnvironmentLifecyclePlugin {

    static {
        // The stand-in comes back on the same port for each test class; a kept-alive connection
        // to the stopped one would fail AWSUploader's next PUT, which is not retried.
        System.setProperty("http.keepAlive", "false");
    }

    @Override
    public void onSetupApplicationState() {
        baseUrl();
    }

    public static synchronized String baseUrl() {
        String url = System.getProperty("foldio.api.url");
        if (url == null) {
            try {
                StandInServer server = StandInServer.start(0);
                url = server.getBaseUrl();
                server.stop();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("foldio.api.url", url);
            System.setProperty("foldio.dslr.url", url);
        }
        return url;
    }

    public static StandInServer start() throws IOException {
        return StandInServer.start(URI.create(baseUrl()).getPort());
    }

    /** A class rule: the stand-in runs on the run's port for the test class, stopped after it. */
    public static ExternalResource server() {
        return new ExternalResource() {
            private StandInServer mServer;

            @Override
            protected void before() throws IOException {
                mServer = start();
            }

            @Override
            protected void after() {
                mServer.stop();
            }
        };
    }

    /**
     * Runs the main looper until the condition holds (the calls answer on it), at most 60 s. The
     * class is not instrumented, so this clock and sleep are the real ones, not Robolectric's.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > 60000) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Signs up, then signs in through LoginManager, so the token is kept as the app keeps it. */
    public static void signIn(String email) throws Exception {
        FoldioService.retrofit.create(FoldioService.class).register(email, "pw").execute();
        final AtomicBoolean done = new AtomicBoolean();
        LoginManager.signIn(MainApplication.getContext(), email, "pw", new LoginManager.LoginListener() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(done::get);
    }

    public static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
