/*
 * Base class for tests that talk to a local Backend. Before each test it takes two free ports,
 * starts a Backend on them and rewrites DraveTia's static socket and HTTP addresses to point at
 * it; after each test it stops the Backend. The await helpers keep running the Robolectric main
 * looper, so work queued there gets to run while a test waits, and Answer gathers the result of
 * any client listener into one reference.
 */
package com.dravetia;

import static org.junit.Assert.assertTrue;

import com.dravetia.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend's stand-in on this machine and points the client's settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    Backend backend;
    int socketPort;
    int httpPort;

    @Before
    public void startBackend() throws Exception {
        socketPort = freePort();
        httpPort = freePort();
        // httpPort must already be set at this point, because startBackend(int) reads the field
        // rather than taking it as an argument.
        backend = startBackend(socketPort);
        DraveTia.socketUrl = "ws://127.0.0.1:" + socketPort + "/";
        DraveTia.httpBaseUrl = "http://127.0.0.1:" + httpPort + "/%s";
    }

    Backend startBackend(int port) throws Exception {
        // The "alice:secret" account is the one the tests sign in with, and 100 is the interval
        // that config("ping") later reports.
        Backend started = new Backend(port, httpPort, 100, 3, "alice:secret");
        started.start();
        // The pause gives the server time to start listening before the first client tries to
        // connect.
        Thread.sleep(200);
        return started;
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main thread until the condition holds, for five seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds. Each round runs the tasks pending on the
        // main looper, so callbacks queued there can change the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // If the condition never held, this fails the test instead of letting it carry on with an
        // empty answer.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a listener's answer. */
    static <T> T answer(AtomicReference<T> answer) throws InterruptedException {
        // A listener that answers with null is indistinguishable from no answer, so it would time
        // out here.
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Takes the answer of any of the client's listeners. */
    static class Answer implements SetListener, PushListener, DelListener, OffListener, GetListener, UpdateListener,
            RunListener, OnListener, ConfigListener, AuthWithPasswordListener, AuthWithTokenListener, ProgressListener {
        /**
         * Holds the last answer, whether a success or an error; the failed flag tells which.
         * Because onError sets failed before value, a reader that sees the value also sees the
         * flag.
         */
        final AtomicReference<Object> value = new AtomicReference<>();
        volatile boolean failed;
        volatile int progress;

        /**
         * The onSuccess and onError overloads below are chosen by parameter type, so one instance
         * can serve every listener interface it implements.
         */
        public void onSuccess(String path) {
            value.set(path);
        }

        public void onSuccess(Snapshot data) {
            value.set(data);
        }

        public void onSuccess(Object configData) {
            value.set(configData);
        }

        public void onSuccess(Credential credential) {
            value.set(credential);
        }

        public void onError(String errorMessage) {
            failed = true;
            value.set(errorMessage);
        }

        public void onError(Snapshot data) {
            failed = true;
            value.set(data);
        }

        public void onProgress(int percentage) {
            progress = percentage;
        }

        Object get() throws InterruptedException {
            return answer(value);
        }

        /**
         * Casts to Snapshot, so call it only for listeners that answer with a Snapshot.
         */
        Object snapshot() throws InterruptedException {
            return ((Snapshot) get()).getValue();
        }
    }
}
