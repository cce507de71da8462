/*
 * Checks the web app update flow against the local test server: an update link given by the page,
 * the version check answered by the server at start, a zip that cannot be read, and a failing
 * version check. Results are read from the index.html unpacked in the app's private directory and
 * from the last script run on the page, with COMPLETED and BACK as the expected scripts.
 */
package com.brisaro.client;

import static com.dravetia.BackendTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brisaro.client.Webservices.BaseTask;
import com.brisaro.client.Webservices.UpdateHtmlTask;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateTest extends AppTestBase {
    static final String COMPLETED = "javascript:app.update.onCompleted && app.update.onCompleted()";
    static final String BACK = "javascript:app.control.onBack && app.control.onBack()";

    private String index() throws Exception {
        return new String(Files.readAllBytes(new File(context.getDir("hua78", Context.MODE_PRIVATE), "index.html").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void anUpdateLinkIsDownloadedAndUnzippedOnceAndTheSameLinkRefused() throws Exception {
        startLoaded();
        String link = serve("/web.zip", answer(200, zip("index.html", "<p>v2</p>"))) + "/web.zip";
        // The started script runs at once; completion comes later from another thread, hence the
        // await.
        page.update(link);
        assertEquals("javascript:app.update.onStarted && app.update.onStarted()", lastScript());
        await(() -> lastScript().equals(COMPLETED));
        assertEquals("<p>v2</p>", index());

        // The back press makes BACK the last script; repeating the same link must run no new
        // script, so BACK stays last.
        activity.onBackPressed();
        page.update(link);
        assertEquals(BACK, lastScript());
    }

    @Test
    public void anUpdateWhoseEntryLeavesTheAppDirIsNotWrittenThere() throws Exception {
        startLoaded();
        // The zip's first entry climbs out with ../; the update must still complete with
        // index.html written, and nothing may land in the parent directory.
        page.update(serve("/web.zip", answer(200, zip("../evil.txt", "x", "index.html", "<p>v3</p>"))) + "/web.zip");
        await(() -> lastScript().equals(COMPLETED));
        assertEquals("<p>v3</p>", index());
        assertFalse(new File(context.getDir("hua78", Context.MODE_PRIVATE).getParentFile(), "evil.txt").exists());
    }

    @Test
    public void theServersNewerWebAppIsDownloadedAtStartAndThePageTold() throws Exception {
        CountDownLatch pageLoaded = new CountDownLatch(1);
        AtomicReference<String> userAgent = new AtomicReference<>();
        String zipUrl = serve("/web.zip", answer(200, zip("index.html", "<p>v4</p>"))) + "/web.zip";
        // The version check handler records the User-Agent and holds its answer until the page has
        // loaded, then answers with version 4 and the zip's URL.
        serverBaseUrl = serve("/srcu.php", exchange -> {
            userAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            try {
                pageLoaded.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            answer(200, ("{\"version\": 4, \"minVersion\": 1, \"url\": \"" + zipUrl + "\"}").getBytes()).handle(exchange);
        });
        startLoaded();
        pageLoaded.countDown();
        await(() -> lastScript().equals(COMPLETED));
        assertEquals("<p>v4</p>", index());
        assertEquals("SurveyApp/1", userAgent.get());
    }

    @Test
    public void aServerUpdateThatCannotBeUnzippedStillFinishes() throws Exception {
        start();
        // cut inside the first entry's name
        String zipUrl = serve("/web.zip", answer(200, Arrays.copyOf(zip("index.html", "<p>v5</p>"), 32))) + "/web.zip";
        AtomicReference<Boolean> finished = new AtomicReference<>();
        UpdateHtmlTask task = new UpdateHtmlTask(activity, new UpdateHtmlTask.OnTaskCompleteListener() {
            public void onUpdateHtmlFinished(BaseTask.WebServiceRespond result) {
                finished.set(result.ok);
            }

            public void onUpdateHtmlStarted(BaseTask.WebServiceRespond result, boolean mandatoryForUpdate) {
            }
        });
        // The task gets a successful server reply directly, so no version check runs; version 9
        // leads to downloading the truncated zip.
        task.onTaskComplete(task.new WebServiceRespond(true, "{\"version\": 9, \"minVersion\": 1, \"url\": \"" + zipUrl + "\"}", null));
        await(() -> finished.get() != null);
        // finished holds result.ok, so false means the listener was called with a failed result,
        // not left uncalled.
        assertFalse(finished.get());
    }

    @Test
    public void aServerErrorAtStartLeavesTheWebAppAndThePageAlone() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        serverBaseUrl = serve("/srcu.php", exchange -> {
            asked.incrementAndGet();
            answer(500, "broken".getBytes()).handle(exchange);
        });
        startLoaded();
        String before = index();
        activity.onBackPressed();
        // Wait for the single check that got a 500, then give any follow-up 200 ms; BACK still
        // being last shows that no update script ran after the back press.
        await(() -> asked.get() == 1);
        Thread.sleep(200);
        assertEquals(BACK, lastScript());
        assertEquals(before, index());
        // The unchanged index still holds the bundled app's text.
        assertTrue(before.contains("Brisaro"));
    }
}
