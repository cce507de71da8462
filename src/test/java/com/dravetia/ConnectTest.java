package com.dravetia;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectTest extends BackendTestBase {

    @Test
    public void connectSyncsSendsQueuedWritesKeepsTheHeartbeatAndReconnects() throws Exception {
        DraveTia ref = new DraveTia("https://connect.dravetia.com/greeting");
        AtomicInteger opened = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        ref.onOpen(opened::incrementAndGet);
        ref.onClose(closed::incrementAndGet);
        AtomicReference<String> written = new AtomicReference<>();
        ref.set("hello", new SetListener() {
            public void onSuccess(String path) {
                written.set(path);
            }

            public void onError(String errorMessage) {
                written.set("error " + errorMessage);
            }
        });
        assertEquals("greeting", answer(written));
        assertEquals(new JsonPrimitive("hello"), backend.get("connect", "greeting"));
        assertEquals(1, opened.get());

        // the sync on open gave the heartbeat's settings, which config now answers from
        AtomicReference<Object> settings = new AtomicReference<>();
        ref.config("ping", null, new ConfigListener() {
            public void onSuccess(Object configData) {
                settings.set(configData);
            }

            public void onError(String errorMessage) {
            }
        });
        assertEquals(100, ((Map<?, ?>) settings.get()).get("interval"));
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals(0, closed.get());

        backend.stop();
        await(() -> closed.get() == 1);
        backend = startBackend(socketPort);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> opened.get() == 2);
    }
}
