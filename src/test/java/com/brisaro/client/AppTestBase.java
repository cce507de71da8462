package com.brisaro.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.brisaro.client.Services.MyFcmListenerService;
import com.brisaro.client.Webservices.EWebServiceStrings;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as Android does (MyApplication, then MainActivity from its launcher intent) and
 * calls the "Android" interface as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Context context;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    MainActivity.JavaScriptInterface page;
    /** Where the update check at start goes: nothing listens there unless a test serves it. */
    String serverBaseUrl = "http://127.0.0.1:9";
    private final List<HttpServer> servers = new ArrayList<>();

    /** Serves the path on this machine; answers the base URL. */
    String serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    static HttpHandler answer(int code, byte[] body) {
        return exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /** A zip of name, content pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    void start() {
        context = RuntimeEnvironment.getApplication();
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    void start(Intent launcher) {
        context = RuntimeEnvironment.getApplication();
        EWebServiceStrings.SERVER_BASE_URL = serverBaseUrl;
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        page = (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Starts the app and lets the WebView report the page as loaded. */
    void startLoaded() {
        start();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    /** A new push token, delivered to the registered push service as Firebase would. */
    void newToken(String token) {
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken(token);
        ShadowLooper.idleMainLooper();
    }

    /** The last service of the given class that the app started. */
    Intent startedService(Class<?> type) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }

    /** What the app last gave the page, once the main thread has run. */
    String lastScript() {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
