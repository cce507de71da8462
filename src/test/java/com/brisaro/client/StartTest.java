/*
 * Checks a first start: the bundled web app is unpacked into the app's private directory together
 * with base/script.js, and the WebView loads its index.html with a URL-encoded query that sets the
 * platform. The page object is also set, and version code 1 is stored in the default preferences.
 */
package com.brisaro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.io.File;

public class StartTest extends AppTestBase {

    @Test
    public void startUnzipsTheWebAppAndLoadsItWithThePlatformScript() {
        start();
        File index = new File(context.getDir("hua78", Context.MODE_PRIVATE), "index.html");
        assertTrue(index.isFile());
        assertTrue(new File(index.getParentFile(), "base/script.js").isFile());
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + index.getPath() + "?s=platform+%3D+%7Btype%3A+%27android%27"));
        assertTrue(page != null);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("versionCode", 0));
    }
}
