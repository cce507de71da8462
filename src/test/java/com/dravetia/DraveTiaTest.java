/*
 * Runs DraveTia against the local Backend: sign-in, ordered and filtered reads, writes, file
 * values over HTTP, event subscriptions, remote functions, ping settings and reads made at the
 * same time. Each test uses its own host, and the first label of that host (auth, read, write,
 * files…) is the app name that backend.get takes, which keeps each test's data apart. Results are
 * checked both from the listener's answer and from the stored tree, which is read with dotted
 * paths such as "box.x.y".
 */
package com.dravetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DraveTiaTest extends BackendTestBase {

    @Test
    public void signInIsCheckedRememberedForNewInstancesAndForgottenOnUnauth() throws Exception {
        DraveTia ref = new DraveTia("https://auth.dravetia.com/");
        // Made before the sign-in, yet it gets the same credential below, so the credential
        // belongs to the app (the host), not to one instance.
        DraveTia madeBefore = new DraveTia("https://auth.dravetia.com/before");
        Answer wrong = new Answer();
        ref.authWithPassword("alice", "nope", true, wrong);
        // A wrong password answers with the error text and stores no credential.
        assertEquals("wrong id or password", wrong.get());
        assertNull(ref.getCredential());

        Answer signIn = new Answer();
        ref.authWithPassword("alice", "secret", true, signIn);
        Credential credential = (Credential) signIn.get();
        assertSame(credential, ref.getCredential());
        assertSame(credential, madeBefore.getCredential());
        // Because sign-in was asked to be remembered, an instance created afterwards with another
        // path also gets the token.
        assertEquals(credential.getToken(), new DraveTia("https://auth.dravetia.com/x").getCredential().getToken());

        Answer byToken = new Answer();
        // The token sign-in passes false; the check is that a valid token yields a credential with
        // the same token, while a forged one is refused below.
        ref.authWithToken(credential.getToken(), false, byToken);
        assertEquals(credential.getToken(), ((Credential) byToken.get()).getToken());
        Answer badToken = new Answer();
        ref.authWithToken("forged", false, badToken);
        assertEquals("invalid token", badToken.get());

        // Signing out through a child clears the credential for the whole app and for instances
        // created later.
        ref.child("x").unauth();
        assertNull(ref.getCredential());
        assertNull(new DraveTia("https://auth.dravetia.com/").getCredential());
    }

    @Test
    public void getAndQueriesReadWhatTheServerHolds() throws Exception {
        DraveTia ref = new DraveTia("https://read.dravetia.com/people");
        Map<String, Object> people = new HashMap<>();
        people.put("ann", Map.of("age", 30));
        people.put("bob", Map.of("age", 17));
        people.put("cid", Map.of("age", 45));
        people.put("dan", Map.of("age", 22));
        Answer set = new Answer();
        ref.set(people, set);
        set.get();

        Answer all = new Answer();
        ref.get(all);
        assertEquals(people.keySet(), ((Map<?, ?>) all.snapshot()).keySet());
        Answer adults = new Answer();
        // Ages are ann 30, bob 17, cid 45 and dan 22. The filter age >= 18 drops bob; ordered by
        // age that leaves dan 22, ann 30, cid 45, and the first two are dan and ann.
        ref.orderByValue("age").greaterEqual(18).limitToFirst(2).get(adults);
        assertEquals(Set.of("dan", "ann"), ((Map<?, ?>) adults.snapshot()).keySet());
        Answer last = new Answer();
        // The keys below "dan" are ann, bob and cid in key order; the last one is cid.
        ref.orderByKey().lessThan("dan").limitToLast(1).get(last);
        assertEquals(Set.of("cid"), ((Map<?, ?>) last.snapshot()).keySet());
    }

    @Test
    public void setPushUpdateAndDelWriteTheTree() throws Exception {
        DraveTia ref = new DraveTia("https://write.dravetia.com/box");
        Answer set = new Answer();
        ref.set("a", set);
        // set answers with the written path in dotted form without a leading slash.
        assertEquals("box", set.get());
        assertEquals(new JsonPrimitive("a"), backend.get("write", "box"));

        Answer push = new Answer();
        ref.push(Map.of("n", 1), push);
        // push answers with the new child's full dotted path ("box.<key>"), which is why it can be
        // handed straight to backend.get.
        String key = (String) push.get();
        assertEquals(1, backend.get("write", key + ".n").getAsInt());

        Answer update = new Answer();
        ref.update(Map.of("x", Map.of("y", 2), "z", 3), update);
        // update answers with a snapshot keyed by each leaf path in slash form, so
        // {"x":{"y":2},"z":3} gives "/box/x/y" and "/box/z".
        assertEquals(Set.of("/box/x/y", "/box/z"), ((Map<?, ?>) update.snapshot()).keySet());
        assertEquals(2, backend.get("write", "box.x.y").getAsInt());
        // update writes only the given leaves, so the child pushed earlier is still there.
        assertEquals(1, backend.get("write", key + ".n").getAsInt());

        Answer del = new Answer();
        ref.del(del);
        assertEquals("box", del.get());
        // A deleted path reads back as JSON null.
        assertEquals(JsonNull.INSTANCE, backend.get("write", "box"));
    }

    @Test
    public void fileValuesGoOverHttpWithProgressAndSilentDelRemovesThem() throws Exception {
        DraveTia ref = new DraveTia("https://files.dravetia.com/docs").child("one");
        byte[] bytes = {1, 2, 3, 0, 4};
        Answer set = new Answer();
        // Byte values are sent as a file with a progress listener; the last reported progress
        // equals the byte count, 5.
        ref.set(bytes, set, set);
        assertEquals("docs.one", set.get());
        assertEquals(bytes.length, set.progress);
        // The bytes are kept under "files/docs.one" (app and dotted path), while the tree holds
        // the "-file-" marker at that spot.
        assertArrayEquals(bytes, backend.files.get("files/docs.one"));
        assertEquals(new JsonPrimitive("-file-"), backend.get("files", "docs.one"));

        Answer del = new Answer();
        // Passing true to del removes both the stored bytes and the tree value.
        ref.del(del, true);
        assertEquals("docs.one", del.get());
        assertFalse(backend.files.containsKey("files/docs.one"));
        assertEquals(JsonNull.INSTANCE, backend.get("files", "docs.one"));

        // an answer without a body, such as a redirect, is an empty refusal
        HttpServer redirecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirecting.createContext("/", exchange -> {
            // The request body is read before replying, so the client's upload finishes before the
            // 302 comes back.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Location", "/elsewhere");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirecting.start();
        // This points the static base address at the redirecting server for the rest of the test;
        // the next test's setup sets it again.
        DraveTia.httpBaseUrl = "http://127.0.0.1:" + redirecting.getAddress().getPort() + "/%s";
        Answer refused = new Answer();
        new DraveTia("https://files.dravetia.com/docs").set(bytes, refused);
        // A reply without a body fails with an empty message.
        assertEquals("", refused.get());
        assertTrue(refused.failed);
        redirecting.stop(0);
    }

    @Test
    public void onDeliversLaterEventsUntilOff() throws Exception {
        DraveTia ref = new DraveTia("https://events.dravetia.com/feed");
        Answer events = new Answer();
        ref.on("push", events);
        Answer sets = new Answer();
        ref.on("set", sets);
        Answer push = new Answer();
        ref.push("first", push);
        // Stripping "feed." from the pushed path leaves the child key that the event snapshot is
        // keyed by.
        String key = ((String) push.get()).substring("feed.".length());
        assertEquals(Map.of(key, "first"), events.snapshot());

        Answer off = new Answer();
        ref.off("push", off);
        assertEquals("feed", off.get());
        // value is cleared so that any push event arriving after off would show up again.
        events.value.set(null);
        Answer again = new Answer();
        ref.push("second", again);
        again.get();
        // The short wait leaves room for a late event, so the null check shows that off really
        // stopped delivery.
        Thread.sleep(100);
        assertNull(events.value.get());
        ref.set("last", new Answer());
        // off("push") removed only the push subscription; the set subscription made on the same
        // ref still fires.
        assertEquals("last", sets.snapshot());
    }

    @Test
    public void runAnswersWithTheFunctionsResult() throws Exception {
        DraveTia ref = new DraveTia("https://functions.dravetia.com/");
        Answer run = new Answer();
        ref.run("saveLocation", Map.of("lat", 1.5), run);
        // The function's result comes back as a snapshot of the sent data. The stored entry at
        // functions/saveLocation is an object whose first child holds that data.
        assertEquals(1.5, ((Number) ((Map<?, ?>) run.snapshot()).get("lat")).doubleValue(), 0);
        assertFalse(run.failed);
        assertEquals(1.5, backend.get("functions", "saveLocation").getAsJsonObject().entrySet().iterator().next()
                .getValue().getAsJsonObject().get("lat").getAsDouble(), 0);
    }

    @Test
    public void configPingSetsTheHeartbeatAndRefusesWhatIsNotNatural() throws Exception {
        DraveTia ref = new DraveTia("https://config.dravetia.com/");
        Answer set = new Answer();
        // An interval of 250 and 2 retries are accepted, and the answer is "ok".
        ref.config("ping", new HashMap<>(Map.of("interval", 250, "retries", 2)), set);
        assertEquals("ok", set.get());

        // a refused call keeps the last accepted values
        Answer bad = new Answer();
        // An interval of 0 is refused; the read below still gives 250 and 2.
        ref.config("ping", new HashMap<>(Map.of("interval", 0, "retries", 2)), bad);
        assertTrue(bad.failed);
        Answer ping = new Answer();
        // Passing null data reads the current settings instead of writing them.
        ref.config("ping", null, ping);
        assertEquals(Map.of("interval", 250, "retries", 2), ping.get());
    }

    @Test
    public void instancesOfOneAppReadingAtOnceGetTheirOwnReplies() throws Exception {
        Answer written = new Answer();
        new DraveTia("https://ids.dravetia.com/a").set(Map.of("b", "x"), written);
        written.get();
        DraveTia parent = new DraveTia("https://ids.dravetia.com/a");
        DraveTia child = parent.child("b");
        Answer parentRead = new Answer();
        Answer childRead = new Answer();
        parent.get(parentRead);
        // Both reads are in flight at once, and each answer reaches the listener that asked: the
        // child gets "x", the parent gets the whole map.
        child.get(childRead);
        assertEquals("x", childRead.snapshot());
        assertEquals(Map.of("b", "x"), parentRead.snapshot());

        Answer set = new Answer();
        parent.set("z", set);
        Answer push = new Answer();
        child.push("y", push);
        assertEquals("a", set.get());
        // The child's push answers with a path under the child's own path, "a.b.", even while the
        // parent's set runs.
        assertTrue(((String) push.get()).startsWith("a.b."));
    }

    /**
     * The fields match the stored keys "name" and "age". The stored "tags" has no field, and
     * getValue(Person.class) still succeeds.
     */
    static class Person {
        String name;
        int age;
    }

    @Test
    public void childRefsAndSnapshotsReadValuesAsMapsAndClasses() throws Exception {
        DraveTia ref = new DraveTia("https://tree.dravetia.com/people").child("ann");
        Answer set = new Answer();
        ref.set(Map.of("name", "Ann", "age", 30, "tags", Map.of("a", true)), set);
        assertEquals("people.ann", set.get());

        Answer get = new Answer();
        ref.get(get);
        assertEquals("Ann", ((Map<?, ?>) get.snapshot()).get("name"));
        // Nested objects come back as nested Maps.
        assertEquals(true, ((Map<?, ?>) ((Map<?, ?>) get.snapshot()).get("tags")).get("a"));
        Person person = ((Snapshot) get.get()).getValue(Person.class);
        assertEquals("Ann", person.name);
        assertEquals(30, person.age);
    }
}
