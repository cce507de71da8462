/*
 * Checks how the app handles the update descriptions that the page passes to androidUpdate. Site
 * updates open the browser, and a forced one also finishes the activity. APK updates are
 * downloaded by DownloadApkService, which the test runs by hand; on the install click the archive
 * either goes to the installer through the FileProvider or is deleted. The stored update in
 * PackageUpdater and the INSTALLING_APK preference carry state from one step, or one start, to the
 * next.
 */
package com.brisaro.client;

import static com.dravetia.BackendTestBase.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brisaro.client.Utils.PackageUpdater.ApkUpdate;
import com.brisaro.client.Utils.PackageUpdater.DownloadApkService;
import com.brisaro.client.Utils.PackageUpdater.PackageUpdater;
import com.orhanobut.dialogplus.DialogPlus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class PackageUpdaterTest extends AppTestBase {

    /**
     * Builds the JSON the page sends; reset is added only when non-null, so update(2, 1, "SITE",
     * "x", null) gives {"version": 2, "min_version": 1, "url_type": "SITE", "url": "x"}.
     */
    private static String update(int version, int minVersion, String type, String url, String reset) {
        return "{\"version\": " + version + ", \"min_version\": " + minVersion + ", \"url_type\": \"" + type
                + "\", \"url\": \"" + url + "\"" + (reset == null ? "" : ", \"reset\": \"" + reset + "\"") + "}";
    }

    /**
     * Reads the message of whichever dialog was shown last, so each check sees the newest dialog.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    private static void clickOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Runs the work the click posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSiteUpdateOpensTheBrowserAndAForcedOneClosesTheApp() {
        startLoaded();
        page.androidUpdate(update(2, 1, "SITE", "brisaro.example/app", null));
        assertEquals(context.getString(R.string.new_update_available_site), dialogText());
        clickOk();
        assertEquals(Uri.parse("http://brisaro.example/app"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(activity.isFinishing());

        // a replacing forced update shows its own dialog at once
        page.androidUpdate(update(3, 2, "SITE", "https://brisaro.example/app", "REPLACE"));
        // With min_version 2 and REPLACE the dialog shows the forced text; after the https URL is
        // opened unchanged, the activity finishes.
        assertEquals(context.getString(R.string.new_update_available_site_force), dialogText());
        clickOk();
        assertEquals(Uri.parse("https://brisaro.example/app"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetForgetsTheStoredUpdateReplaceTakesTheNewOneAndOtherwiseTheStoredOneStays() {
        // Trace: version 2 is stored; 3 without reset leaves 2; 3 with REPLACE takes its place; 4
        // with RESET leaves nothing stored, not even itself; and a later 1 without reset is not
        // stored either.
        startLoaded();
        page.androidUpdate(update(2, 1, "SITE", "brisaro.example", null));
        page.androidUpdate(update(3, 1, "SITE", "brisaro.example", null));
        assertEquals(2, PackageUpdater.getNewUpdateAvailable().version);
        page.androidUpdate(update(3, 1, "SITE", "brisaro.example", "REPLACE"));
        assertEquals(3, PackageUpdater.getNewUpdateAvailable().version);
        page.androidUpdate(update(4, 1, "SITE", "brisaro.example", "RESET"));
        assertNull(PackageUpdater.getNewUpdateAvailable());
        page.androidUpdate(update(1, 1, "SITE", "brisaro.example", null));
        assertNull(PackageUpdater.getNewUpdateAvailable());
    }

    @Test
    public void anApkUpdateDownloadsResumingAfterARetryAndAnUnsignedApkIsRefusedAtInstall() throws Exception {
        // 5000 bytes of 7, so the file read back can be compared byte for byte.
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        AtomicInteger requests = new AtomicInteger();
        String url = serve("/app.apk", exchange -> {
            // The first request fails with 500 and an empty body, so the service has to try again.
            if (requests.incrementAndGet() == 1) {
                answer(500, new byte[0]).handle(exchange);
                return;
            }
            // Takes the start offset from an open-ended Range such as bytes=1000- by dropping
            // every non-digit, then answers 206 with the remaining 4000 bytes and Content-Range
            // bytes 1000-4999/5000.
            int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            exchange.sendResponseHeaders(206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, apk.length - from);
            }
        }) + "/app.apk";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The _2 suffix matches update version 2, and the 1000 bytes already in the file make the
        // download resume at offset 1000.
        File file = new File(downloads, PackageUpdater.APPLICATION_NAME + "_2");
        downloads.mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(apk, 1000));
        startLoaded();

        page.androidUpdate(update(2, 1, "APK", url, null));
        assertEquals(context.getString(R.string.new_update_available_apk), dialogText());
        clickOk();
        // Robolectric only records the start, so the recorded intent is replayed on a service
        // built here.
        Robolectric.buildService(DownloadApkService.class, startedService(DownloadApkService.class)).create().startCommand(0, 1);
        await(() -> PackageUpdater.getNewUpdateAvailable().updateState == ApkUpdate.UpdateState.Downloaded
                && context.getString(R.string.install_update).equals(dialogText()));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Two requests, the failed one and the resumed one; the full content shows the first 1000
        // bytes were kept and the rest appended.
        assertEquals(2, requests.get());

        // No archive info is set for this file, so the install is refused: the file is deleted and
        // the stored update cleared.
        clickOk();
        assertFalse(file.exists());
        assertNull(PackageUpdater.getNewUpdateAvailable());
    }

    @Test
    public void aReplacingApkUpdateDownloadsWholeAndASignedApkGoesToTheInstallerThroughTheFileProvider() throws Exception {
        byte[] apk = new byte[5000];
        // This server ignores Range and always sends all 5000 bytes with 200.
        String url = serve("/app.apk", answer(200, apk)) + "/app.apk";
        // as on a device, the public folders are inside the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startLoaded();
        page.androidUpdate(update(2, 1, "APK", url, "REPLACE"));
        clickOk();
        Robolectric.buildService(DownloadApkService.class, startedService(DownloadApkService.class)).create().startCommand(0, 1);
        await(() -> context.getString(R.string.install_update).equals(dialogText()));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), PackageUpdater.APPLICATION_NAME + "_2");
        assertEquals(apk.length, file.length());

        // the device reads the archive as signed like the app
        Signature signature = new Signature("0102");
        // The installed app's package info gets the same signature that the archive reports, so
        // the two compare equal at install.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.signatures = new Signature[]{signature};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
        clickOk();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", installer.getData().getScheme());
        assertEquals(context.getPackageName() + ".fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer gets a content URI from the app's FileProvider with read permission
        // granted, and reading it through the resolver yields the downloaded bytes.
        assertArrayEquals(apk, context.getContentResolver().openInputStream(installer.getData()).readAllBytes());
    }

    @Test
    public void anInstalledUpdateIsCleanedUpAtTheNextStart() throws Exception {
        start();
        File file = new File(context.getCacheDir(), "update.apk");
        assertTrue(file.createNewFile());
        ApkUpdate installed = new ApkUpdate();
        installed.version = 1;
        installed.url_type = "APK";
        installed.filePath = file.getParent();
        installed.fileName = file.getName();
        PackageUpdater.setNewUpdateAvailable(installed);
        // commit writes synchronously, so the flag is stored before the activity is destroyed; the
        // stored update plus this flag stand for an install in progress.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PackageUpdater.INSTALLING_APK, true).commit();
        controller.pause().stop().destroy();
        start();
        // At the next start the app deletes the update file and forgets the stored update.
        assertFalse(file.exists());
        assertNull(PackageUpdater.getNewUpdateAvailable());
    }

    @Test
    public void playServicesDialogOpensTheStoreOrRemembersCancel() {
        startLoaded();
        DialogPlus dialog = activity.makePlayServicesUpdateDialog(activity);
        dialog.show();
        dialog.getHolderView().findViewById(R.id.ok).performClick();
        // OK opens the Play services store page.
        assertEquals(Uri.parse("market://details?id=com.google.android.gms"), shadowOf(activity).getNextStartedActivity().getData());
        // Cancel works on a fresh dialog that is never shown, and the choice is remembered as
        // PLAY_CANCELED.
        activity.makePlayServicesUpdateDialog(activity).getHolderView().findViewById(R.id.cancel).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PLAY_CANCELED", false));
    }
}
