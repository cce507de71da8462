package com.dravetia;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectTest extends BackendTestBase {

    @Test
    public void connectSyncsSendsQueuedWritesKeepsTheHeartbeatAndReconnects() throws Exception {
        DraveTia ref = new DraveTia("https://connect.dravetia.com/greeting");
        AtomicInteger opened = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        // listeners are the app's, whichever instance registers them
        DraveTia other = ref.child("other");
        other.onOpen(opened::incrementAndGet);
        other.onClose(closed::incrementAndGet);
        Answer written = new Answer();
        ref.set("hello", written);
        assertEquals("greeting", written.get());
        assertEquals(new JsonPrimitive("hello"), backend.get("connect", "greeting"));
        assertEquals(1, opened.get());

        // the sync on open gave the heartbeat's settings, which config now answers from
        Answer settings = new Answer();
        ref.config("ping", null, settings);
        assertEquals(100, ((Map<?, ?>) settings.value.get()).get("interval"));
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals(0, closed.get());

        // a remembered sign-in is sent again when the connection comes back, before the writes
        // made while it was away
        Answer signIn = new Answer();
        ref.authWithPassword("alice", "secret", true, signIn);
        signIn.get();
        backend.getConnections().forEach(WebSocket::close);
        await(() -> closed.get() == 1);
        Answer again = new Answer();
        ref.set("again", again);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> opened.get() == 2);
        assertEquals("greeting", again.get());
        assertEquals(new JsonPrimitive("again"), backend.get("connect", "greeting"));
    }
}
