/*
 * Checks what MainActivity's WebView page receives and what the app does on its behalf. Each test
 * starts the activity through AppTestBase and drives the WebViewClient, the WebChromeClient, the
 * JavaScript interface or the activity itself. It then reads the last javascript: URL the WebView
 * loaded, after the main thread has run. Because lastScript reports only the most recent load,
 * several tests press back to put a known onBack script in place and then check that a later step
 * adds nothing.
 */
package com.brisaro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class PageTest extends AppTestBase {

    /**
     * Presses a button of the newest AlertDialog and runs what the click posted to the main
     * thread.
     */
    private static void click(int button) {
        latestDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches a view tree depth first for the first EditText and returns null if there is none;
     * the dialogs' input fields are found this way rather than by id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageFinishedPassesTokenNotificationAndLinkOnce() {
        // A VIEW intent with a link, plus notification data in the notificationData extra.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://brisaro.example/p/1")).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notificationData", "{\"id\":1}"));
        // The push token arrives before the page has finished loading.
        newToken("tok");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "file:///index.html");
        // All three arrive in one script: the token, the notification object inlined as JSON, and
        // the link as a JSON string with its slashes escaped.
        assertEquals("javascript:app.notification.enable && app.i.notification.setToken && app.i.notification.setToken('tok');"
                + "app.notification.enable && app.notification.onReceived && app.notification.onReceived({\"id\":1});"
                + "app.onShown && app.onShown(\"https:\\/\\/brisaro.example\\/p\\/1\");", lastScript());
        activity.onBackPressed();
        client.onPageFinished(webView, "file:///index.html");
        // A second onPageFinished sends nothing new, so onBack stays the last script and the data
        // reached the page only once.
        assertEquals("javascript:app.control.onBack && app.control.onBack()", lastScript());
    }

    @Test
    public void openedAgainWithALinkOrANotificationTellsThePage() {
        startLoaded();
        // the link stays one string, whatever its quotes and escapes
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://brisaro.example/q?n=%22O'Neil%22")).putExtra("notificationData", "{\"a\":2}"));
        // No token was delivered in this test, so only the notification and the link are passed.
        // Each % in the link is written as %25, so %22 becomes %2522 and the javascript: URL
        // decodes back to the original.
        assertEquals("javascript:app.notification.enable && app.notification.onReceived && app.notification.onReceived({\"a\":2});"
                + "app.onShown && app.onShown(\"https:\\/\\/brisaro.example\\/q?n=%2522O'Neil%2522\")", lastScript());
    }

    @Test
    public void backGoesToThePage() {
        startLoaded();
        activity.onBackPressed();
        assertEquals("javascript:app.control.onBack && app.control.onBack()", lastScript());
    }

    @Test
    public void alertConfirmAndPromptBecomeDialogsThatAnswerThePage() {
        startLoaded();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The result objects take no-op receivers; the answers are read back from the objects
        // themselves.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        assertTrue(chrome.onJsPrompt(webView, "", "Name?", "", prompt));
        findEditText(latestDialog().getWindow().getDecorView()).setText("Ann");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prompt.getResult());
        // OK confirms the prompt with the text typed into its field.
        assertEquals("Ann", prompt.getStringResult());

        JsResult confirm = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(webView, "", "Sure?", confirm));
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the confirm.
        assertFalse(confirm.getResult());

        JsResult alert = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(webView, "", "Hi", alert));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        controller.pause().stop();
        // Once the activity is stopped, alerts are not handled here and the WebView's default
        // behaviour applies.
        assertFalse(chrome.onJsAlert(webView, "", "Hi", new JsResult(result -> { })));
    }

    @Test
    public void webAndTelLinksOpenOutsideOthersStay() {
        startLoaded();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Web links are handled by starting a VIEW intent outside the app, and tel: links the same
        // way.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://brisaro.example/a"));
        assertEquals(Uri.parse("https://brisaro.example/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A file: URL returns false, so the WebView loads it itself, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///data/hua78/other.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static WebChromeClient.FileChooserParams pickAnyFile() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"*/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    /** The picked files go back through FileChooserParams.parseResult, which needs a WebView provider: not here. */
    @Test
    public void fileInputOpensAPickerOrWithoutOneAToast() {
        startLoaded();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The first callback starts with an empty array, so a null delivered later can be seen.
        AtomicReference<Uri[]> previous = new AtomicReference<>(new Uri[0]);
        assertTrue(chrome.onShowFileChooser(webView, previous::set, pickAnyFile()));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(chrome.onShowFileChooser(webView, uris -> { }, pickAnyFile()));
        // A second chooser opened while the first is pending answers the first callback with null.
        assertNull(previous.get());

        shadowOf((Application) context).checkActivities(true);
        // With activity checking on, nothing resolves GET_CONTENT, so the chooser reports false
        // and shows a toast.
        assertFalse(chrome.onShowFileChooser(webView, uris -> { }, pickAnyFile()));
        assertEquals(context.getString(R.string.file_chooser_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeFingerTapAndTheRightPasswordToggleDebugAndCopyThePushToken() {
        startLoaded();
        newToken("tok");
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        // Three pointers with pointer index 0 going up make the tap that asks for a password; a
        // wrong entry leaves logging off.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        findEditText(latestDialog().getWindow().getDecorView()).setText("wrong");
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainActivity.showLogs);

        // the first finger lifted may be any of the three
        int thirdUp = MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The pointer index sits above ACTION_POINTER_INDEX_SHIFT: 6 | (2 << 8) = 518.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, thirdUp, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(latestDialog().isShowing());
        findEditText(latestDialog().getWindow().getDecorView()).setText("rty9");
        click(DialogInterface.BUTTON_POSITIVE);
        lastScript();
        assertTrue(MainActivity.showLogs);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOG_ENABLED", false));
        // The right entry turns logging on in the static flag and in LOG_ENABLED, toasts the push
        // token and copies it to the clipboard.
        assertEquals("FCM: tok", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tok", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exitGoesToTheHomeScreen() {
        startLoaded();
        page.exit();
        // Runs the posted exit, which starts a MAIN intent in the HOME category.
        lastScript();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void shareOpensAChooserWithTitleSubjectAndText() {
        startLoaded();
        page.share("Share with", "Subject", "Text");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send intent travels inside the chooser under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appearanceSetsTheStatusBarAndTheBackground() {
        startLoaded();
        View content = activity.findViewById(android.R.id.content);
        page.setOption("appearance", "{\"statusBar\": \"dark\", \"backgroundColor\": \"#112233\"}");
        lastScript();
        // #112233 becomes the opaque color 0xff112233.
        assertEquals(0xff112233, ((ColorDrawable) content.getBackground()).getColor());
        // statusBar dark sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, and light clears it again.
        assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        page.setOption("appearance", "{\"statusBar\": \"light\"}");
        lastScript();
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** A GSM SMS-DELIVER PDU from +15551234 with a 7-bit body. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed header bytes end with the body's character count.
        for (int b : new int[]{0x00, 0x04, 0x08, 0x91, 0x51, 0x55, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, body.length()}) {
            out.write(b);
        }
        int bits = 0, acc = 0;
        for (char c : body.toCharArray()) {
            // Each character's low 7 bits go above the bits still pending, and full bytes are
            // written low byte first; "It's " has 5 × 7 = 35 bits, so the loop writes 4 bytes and
            // the 3 bits left over go out below.
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }

    @Test
    public void anSmsInPartsReachesThePageWhileSmsIsStarted() {
        startLoaded();
        page.startSms();
        // Two PDUs in one broadcast make one message: the page gets the sender number and the
        // joined "It's 100%", with its % written as %25.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu("It's "), pdu("100%")});
        context.sendBroadcast(sms);
        assertEquals("javascript:app.auth.sms.onReceived && app.auth.sms.onReceived(\"+15551234\", \"It's 100%25\")", lastScript());
        activity.onBackPressed();
        page.stopSms();
        context.sendBroadcast(sms);
        // After stopSms the broadcast reaches nothing, so onBack stays the last script.
        assertEquals("javascript:app.control.onBack && app.control.onBack()", lastScript());
    }

    @Test
    public void displayOffCanBeDisabledAndEnabled() {
        startLoaded();
        page.disableDisplayOff();
        lastScript();
        // disableDisplayOff sets FLAG_KEEP_SCREEN_ON on the window, and enableDisplayOff clears
        // it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.enableDisplayOff();
        lastScript();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void appFilesAreDeletedAndTheirExistenceAnsweredWithTheTag() throws Exception {
        startLoaded();
        assertTrue(new File(MainActivity.frameworkDirectory, "a.txt").createNewFile());
        page.exists(7, "a.txt");
        // The tag comes back quoted as a string, followed by whether the file exists in
        // frameworkDirectory.
        assertEquals("javascript:app.i.file.onExists && app.i.file.onExists('7', true)", lastScript());
        page.delete("a.txt");
        page.exists(8, "a.txt");
        assertEquals("javascript:app.i.file.onExists && app.i.file.onExists('8', false)", lastScript());
    }

    @Test
    public void grantedPermissionsAreAnsweredAtOnceTheRestRequested() {
        startLoaded();
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        page.ensurePermissions(5, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        // Right after the call the page has onReceived(5, true), and only the missing RECORD_AUDIO
        // is requested, with the tag 5 as the request code.
        assertEquals("javascript:app.i.security.permission.onReceived(5, true)", lastScript());
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        // A denial, -1, is answered as false under the same tag.
        assertEquals("javascript:app.i.security.permission.onReceived(5, false)", lastScript());
    }

    @Test
    public void relaunchRecreatesTheActivity() {
        startLoaded();
        page.relaunch();
        lastScript();
        // relaunch replaces the activity, and the new one's WebView loads index.html with an s=
        // query.
        assertNotSame(activity, controller.get());
        assertTrue(shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl().contains("hua78/index.html?s="));
    }
}
