/*
 * Checks that preloading a video URL leads the shared cache to hold the first 100 KiB of a 300 KiB
 * file from the local test server.
 */
package com.brisaro.client;

import static com.dravetia.BackendTestBase.await;

import org.junit.Test;

public class PreloadTest extends AppTestBase {

    @Test
    public void preloadCachesTheFirstBytesOfEachVideo() throws Exception {
        startLoaded();
        String url = serve("/v.mp4", answer(200, new byte[300 * 1024])) + "/v.mp4";
        page.preloadVideos(new String[]{url});
        await(() -> MainActivity.simpleCache.getCachedBytes(url, 0, 100 * 1024) == 100 * 1024);
    }
}
