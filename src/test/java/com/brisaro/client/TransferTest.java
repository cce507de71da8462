/*
 * Exercises the downloader and uploader that the page calls, against handlers on the local test
 * server. Each transfer is judged by the completion script run on the page and by the files in the
 * framework directory. Downloads send the given headers, write to a .temp file first, resume with
 * a Range request after a pause, and lose the partial file on cancel. Uploads post the file as
 * multipart form data, and a missing file is reported through the same callback.
 */
package com.brisaro.client;

import static com.dravetia.BackendTestBase.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class TransferTest extends AppTestBase {

    /**
     * Each byte is the low byte of its index, for example index 300 gives 44, so a misplaced or
     * missing chunk fails assertArrayEquals.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void downloaderFetchesWithHeadersAndReportsCompletionOrTheError() throws Exception {
        startLoaded();
        byte[] data = bytes(3000);
        AtomicReference<String> key = new AtomicReference<>();
        // One handler serves every path: it records the X-Key header of the latest request and
        // answers 200 with the data only for /d.bin, and 404 with an empty body otherwise.
        String base = serve("/", exchange -> {
            key.set(exchange.getRequestHeaders().getFirst("X-Key"));
            answer(exchange.getRequestURI().getPath().equals("/d.bin") ? 200 : 404, exchange.getRequestURI().getPath().equals("/d.bin") ? data : new byte[0]).handle(exchange);
        });
        // Headers are passed as a flat name, value array.
        page.startDownloader("d.bin", base + "/d.bin", true, true, true, new String[]{"X-Key", "k1"});
        await(() -> lastScript().equals("javascript:app.i.downloader.onCompleted && app.i.downloader.onCompleted('d.bin')"));
        assertArrayEquals(data, Files.readAllBytes(new File(MainActivity.frameworkDirectory, "d.bin").toPath()));
        assertEquals("k1", key.get());

        page.startDownloader("m.bin", base + "/missing", false, false, true, null);
        // A failed download still reports completion, with an error text as a second argument, and
        // leaves no file behind.
        await(() -> lastScript().startsWith("javascript:app.i.downloader.onCompleted && app.i.downloader.onCompleted('m.bin', '"));
        assertFalse(new File(MainActivity.frameworkDirectory, "m.bin").exists());
    }

    @Test
    public void aPausedDownloadResumesWhenStartedAgainAndCancelRemovesThePartialFile() throws Exception {
        startLoaded();
        byte[] data = bytes(4000);
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<String> range = new AtomicReference<>();
        // Without a Range header the handler sends 1000 bytes and then blocks on the latch,
        // holding the body open; with one it sends the other 3000 bytes as a 206.
        String url = serve("/v.bin", exchange -> {
            String asked = exchange.getRequestHeaders().getFirst("Range");
            if (asked == null) {
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data, 0, 1000);
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                out.write(data, 1000, data.length - 1000);
                out.close();
            } else {
                range.set(asked);
                exchange.sendResponseHeaders(206, data.length - 1000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data, 1000, data.length - 1000);
                }
            }
        }) + "/v.bin";
        File partial = new File(MainActivity.frameworkDirectory, "v.bin.temp");
        page.startDownloader("v.bin", url, false, false, true, null);
        // With 1000 bytes on disk the download is waiting on the server, so the pause lands
        // mid-transfer.
        await(() -> partial.length() == 1000);
        page.pauseDownloader(url);
        release.countDown();
        // After the latch opens the server sends the rest; the 200 ms gives a still-running
        // download time to write it, so a length still at 1000 shows that writing stopped.
        Thread.sleep(200);
        assertEquals(1000, partial.length());

        // Starting again with the same URL resumes from the partial file: the server sees
        // bytes=1000- and the joined file equals all 4000 bytes.
        page.startDownloader("v.bin", url, false, false, true, null);
        await(() -> lastScript().equals("javascript:app.i.downloader.onCompleted && app.i.downloader.onCompleted('v.bin')"));
        assertEquals("bytes=1000-", range.get());
        assertArrayEquals(data, Files.readAllBytes(new File(MainActivity.frameworkDirectory, "v.bin").toPath()));

        // A fresh 10-byte partial file gives cancel, issued right after start, something to
        // delete.
        Files.write(partial.toPath(), Arrays.copyOf(data, 10));
        page.startDownloader("v.bin", url, false, false, true, null);
        page.cancelDownloader(url);
        await(() -> !partial.exists());
        page.cleanupDownloader();
    }

    @Test
    public void uploaderPostsTheFileAsMultipartWithHeadersOrReportsAMissingFile() throws Exception {
        startLoaded();
        byte[] data = bytes(40000);
        Files.write(new File(MainActivity.frameworkDirectory, "u.bin").toPath(), data);
        AtomicReference<byte[]> body = new AtomicReference<>();
        AtomicReference<String> key = new AtomicReference<>();
        String url = serve("/up", exchange -> {
            key.set(exchange.getRequestHeaders().getFirst("X-Key"));
            body.set(exchange.getRequestBody().readAllBytes());
            answer(200, "ok".getBytes()).handle(exchange);
        }) + "/up";
        page.startUploader("u.bin", url, true, true, true, new String[]{"X-Key", "k2"});
        await(() -> lastScript().equals("javascript:app.i.uploader.onCompleted && app.i.uploader.onCompleted('u.bin')"));
        assertEquals("k2", key.get());
        // ISO-8859-1 maps each byte to one char, so the binary payload can be found inside the
        // multipart text byte for byte.
        String text = new String(body.get(), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Content-Disposition: form-data; name=\"u.bin\"; filename=\"file\""));
        assertTrue(text.contains(new String(data, StandardCharsets.ISO_8859_1)));

        page.startUploader("none.bin", url, false, false, true, null);
        // The error text names the missing file.
        await(() -> lastScript().equals("javascript:app.i.uploader.onCompleted && app.i.uploader.onCompleted('none.bin', 'file (none.bin) not found')"));
    }
}
