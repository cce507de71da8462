/*
 * Checks BaseTask's static URL helpers and its authentication header setters, then runs a whole
 * POST upload through an anonymous subclass and compares the exact multipart body a server
 * received. Each server is a JDK HttpServer bound to port 0, so the system picks a free port, and
 * it is stopped at the end of the test.
 */
package com.brisaro.client.Webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

    @Test
    public void requestsCarryEncodedParamsIdsAndTheChosenAuthentication() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("n", "1");
        // Parameters keep the LinkedHashMap's insertion order, and values are form-encoded: a
        // space becomes "+" and "&" becomes "%26", so "a b&c" turns into "a+b%26c".
        assertEquals("http://h/s?q=a+b%26c&n=1", BaseTask.addParams("http://h/s", params));
        assertEquals("q=a+b%26c&n=1", BaseTask.getParamsInString(params));
        // The "{id}" placeholder is replaced by "/7", not "7": "users{id}/posts" becomes
        // "users/7/posts", so the helper supplies the slash before the id.
        assertEquals("http://h/users/7/posts", BaseTask.getURLWithId("http://h/users{id}/posts", Map.of("{id}", "7")));

        Map<String, String> received = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the first value of each header is kept, and each request overwrites the earlier
            // entries, so every assertion below reads the headers of the request just made.
            exchange.getRequestHeaders().forEach((name, values) -> received.put(name, values.get(0)));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The setters return the connection they were given, and getResponseCode is what actually
        // sends the request; without it the handler never runs and nothing is recorded.
        BaseTask.setBasicAuthorization((HttpURLConnection) url.openConnection(), "u", "p").getResponseCode();
        // "dTpw" is the Base64 form of "u:p", the user and password joined by a colon.
        assertEquals("Basic dTpw", received.get("Authorization"));
        BaseTask.setBearerAuthorization((HttpURLConnection) url.openConnection(), "t").getResponseCode();
        assertEquals("bearer t", received.get("Authorization"));
        BaseTask.setXSRFAuthentication((HttpURLConnection) url.openConnection(), "x").getResponseCode();
        // The JDK server normalises header names to a leading capital with the rest in lower case,
        // hence the "X-csrf-token" key.
        assertEquals("x", received.get("X-csrf-token"));
        server.stop(0);
    }

    @Test
    public void anUploadSendsItsParamsAsPartsBesideTheFile() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        File file = File.createTempFile("clip", ".txt");
        Files.write(file.toPath(), "data".getBytes());
        // The subclass supplies only the URL, the method and a null completion listener, and
        // doInBackground is called directly on the test thread.
        BaseTask task = new BaseTask() {
            String getURL() {
                return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            }

            MethodType getMethodType() {
                return MethodType.Post;
            }

            OnTaskCompleteListener getOnTaskCompleteListener() {
                return null;
            }
        };
        task.addPostParam("name", "v");
        task.setUploadFile("upload", file.getParent(), file.getName());
        assertTrue(task.doInBackground().ok);
        // The boundary is "*****". Each post parameter gets its own part ahead of the file part,
        // and the body ends with the closing boundary "--*****--".
        assertEquals("--*****\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nv\r\n"
                + "--*****\r\nContent-Disposition: form-data; name=\"clip\";filename=\"" + file.getName() + "\"\r\n\r\n"
                + "data\r\n--*****--\r\n", body.get());
        server.stop(0);
    }
}
