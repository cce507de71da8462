/*
 * Hosts a WebView that loads a locally unpacked HTML bundle and bridges that page to native
 * features such as files, uploads, downloads, audio, video, sign-in, location, permissions and
 * notifications. onCreate prepares the storage directories and unpacks the bundled archive when
 * needed. It then builds a platform-description script that travels in the page URL's query, and
 * sets up the WebView with its JavaScript bridge and the broadcast receivers. Page calls arrive
 * through JavaScriptInterface, which forwards each one to an onJavaScriptInterface method; results
 * go back as javascript: URLs through executeJavascript, which does nothing until the first page
 * load sets loaded. Values that arrive before that (token, install referrer, deep link,
 * notification data) are stored and delivered in one script by onClientPageFinished. Static fields
 * hold the WebView, video cache, player and overlay view, so a recreated activity shares or
 * replaces them.
 */
package com.brisaro.client;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.deep.videotrimmer.utils.FileUtils;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.brisaro.client.Receivers.SmsReceiver;
import com.brisaro.client.Services.LocationService;
import com.brisaro.client.Utils.BackgroundDetector;
import com.brisaro.client.Utils.DToast;
import com.brisaro.client.Utils.PackageUpdater.ApkUpdate;
import com.brisaro.client.Utils.PackageUpdater.PackageUpdater;
import com.brisaro.client.Utils.Util;
import com.brisaro.client.Webservices.BaseTask;
import com.brisaro.client.Webservices.UpdateHtmlTask;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.vincent.videocompressor.VideoCompress;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its WebView's touch listener, to catch a three-finger gesture. It is also the
 * completion listener of the HTML update task started in checkForUpdate.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, UpdateHtmlTask.OnTaskCompleteListener {

    /**
     * Animates a view's size and four margins straight from their values at construction to the
     * target values. Each frame installs new RelativeLayout params, so the view must sit in a
     * RelativeLayout.
     */
    public class ResizeAnimation extends Animation {
        int startWidth;
        int startHeight;
        int startTop;
        int startRight;
        int startBottom;
        int startLeft;

        int targetWidth;
        int targetHeight;
        int targetTop;
        int targetRight;
        int targetBottom;
        int targetLeft;

        View view;

        /**
         * Start values are read when the animation is built, not when it starts, so build it right
         * before startAnimation. The view's current params must be MarginLayoutParams, or the cast
         * throws ClassCastException.
         */
        public ResizeAnimation(View view, int targetWidth, int targetHeight, int targetTop, int targetRight, int targetBottom, int targetLeft) {
            this.view = view;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.targetTop = targetTop;
            this.targetRight = targetRight;
            this.targetBottom = targetBottom;
            this.targetLeft = targetLeft;
            startWidth = view.getWidth();
            startHeight = view.getHeight();

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            startTop = layoutParams.topMargin;
            startRight = layoutParams.rightMargin;
            startBottom = layoutParams.bottomMargin;
            startLeft = layoutParams.leftMargin;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Each value is start plus the interpolated share of the distance. For example,
            // startWidth 1080, targetWidth 540 and interpolatedTime 0.5 give 1080 + (-540 × 0.5) =
            // 810.
            int width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
            int height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);

            int top = (int) (startTop + (targetTop - startTop) * interpolatedTime);
            int right = (int) (startRight + (targetRight - startRight) * interpolatedTime);
            int bottom = (int) (startBottom + (targetBottom - startBottom) * interpolatedTime);
            int left = (int) (startLeft + (targetLeft - startLeft) * interpolatedTime);

            // Building new params each frame drops any RelativeLayout rules the old params held,
            // so the view is placed only by its margins.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.topMargin = top;
            layoutParams.rightMargin = right;
            layoutParams.bottomMargin = bottom;
            layoutParams.leftMargin = left;
            view.setLayoutParams(layoutParams);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Tells the animation framework that this animation changes the view's bounds, not just
         * how it is drawn.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Maps linear time to progress along a cubic Bézier curve from (0,0) to (1,1), with start and
     * end as its two control points, like CSS cubic-bezier timing. The coefficient fields are
     * scratch space that is recomputed on each call, so one instance should not be shared across
     * threads.
     */
    public class CubicBezierInterpolator implements Interpolator {
        protected PointF start;
        protected PointF end;
        protected PointF cubicCoefficient = new PointF();
        protected PointF quadraticCoefficient = new PointF();
        protected PointF linearCoefficient = new PointF();

        /**
         * Both control x values must lie in [0, 1] so that x grows with the curve parameter and
         * can be inverted. The y values are not checked, which allows curves that overshoot.
         */
        public CubicBezierInterpolator(PointF start, PointF end) throws IllegalArgumentException {
            if (start.x < 0 || start.x > 1) {
                throw new IllegalArgumentException("startX value must be in the range [0, 1]");
            }
            if (end.x < 0 || end.x > 1) {
                throw new IllegalArgumentException("endX value must be in the range [0, 1]");
            }
            this.start = start;
            this.end = end;
        }

        public CubicBezierInterpolator(float startX, float startY, float endX, float endY) {
            this(new PointF(startX, startY), new PointF(endX, endY));
        }

        public CubicBezierInterpolator(double startX, double startY,
                                       double endX, double endY) {
            this((float) startX, (float) startY, (float) endX, (float) endY);
        }

        @Override
        public float getInterpolation(float t) {
            return getBezierCoordinateY(getXForTime(t));
        }

        /**
         * With P0 = 0 and P3 = 1, the curve is y(u) = c·u³ + b·u² + a·u, where a = 3·P1, b = 3·(P2
         * − P1) − a and c = 1 − a − b. For the y values 0.1 and 1.0: a = 0.3, b = 2.4 and c =
         * −1.7, so y(1) = 1.
         */
        protected float getBezierCoordinateY(float time) {
            linearCoefficient.y = 3 * start.y;
            quadraticCoefficient.y = 3 * (end.y - start.y) - linearCoefficient.y;
            cubicCoefficient.y = 1 - linearCoefficient.y - quadraticCoefficient.y;
            // Horner form of a·u + b·u² + c·u³, which needs only three multiplications.
            return time * (linearCoefficient.y + time * (quadraticCoefficient.y + time * cubicCoefficient.y));
        }

        // Newton-Raphson iteration to find the curve parameter for the given x
        protected float getXForTime(float time) {
            float x = time;
            float z;
            for (int i = 1; i < 14; i++) {
                // getBezierCoordinateX must run before getXDerivate in each step, because it is
                // what fills in the x coefficients that the derivative reads.
                z = getBezierCoordinateX(x) - time;
                if (Math.abs(z) < 1e-3) {
                    break;
                }
                x = x - z / getXDerivate(x);
            }
            return x;
        }

        private float getXDerivate(float t) {
            // Derivative of the x polynomial, a + 2b·u + 3c·u², written in Horner form over the
            // coefficients set by the last getBezierCoordinateX call.
            return linearCoefficient.x + t * (2 * quadraticCoefficient.x + 3 * cubicCoefficient.x * t);
        }

        private float getBezierCoordinateX(float time) {
            // The same coefficient formulas as for y, applied to the x values of the control
            // points.
            linearCoefficient.x = 3 * start.x;
            quadraticCoefficient.x = 3 * (end.x - start.x) - linearCoefficient.x;
            cubicCoefficient.x = 1 - linearCoefficient.x - quadraticCoefficient.x;
            return time * (linearCoefficient.x + time * (quadraticCoefficient.x + time * cubicCoefficient.x));
        }
    }

    private static final String TAG = "MainActivity";

    /**
     * Request code for the WebView file chooser. onActivityResult uses it to route the picked URIs
     * back to mUploadMessageArr.
     */
    private static final int REQUEST_SELECT_FILE = 1001;
    /**
     * Preference key that setGoToWeb sets to true.
     */
    private static final String GO_TO_WEB = "GO_TO_WEB";
    /**
     * Bound LocationService instance. serviceConnection sets it when the binding connects and
     * clears it on disconnect.
     */
    public static LocationService locationService;
    /**
     * Video disk cache in the app-private "videos" directory. It is static and created only when
     * null, so a recreated activity reuses the same instance.
     */
    public static SimpleCache simpleCache;
    /**
     * Set only when onPause stopped a playing player, so onResume restarts just the playback that
     * it stopped itself.
     */
    public static boolean simpleExoPlayerPaused;
    /**
     * Volume to restore after muting. The mute call saves the current volume here; unmute and each
     * new player read it back.
     */
    public static float exoPlayerVolume = 1f;
    /**
     * Container of the native video overlay, or null when no player is open. Move, hide, show and
     * close all check it before acting.
     */
    public static RelativeLayout videoPlayerV2View;
    /**
     * Data source for overlay playback. It is created on the first open call and kept for the
     * process.
     */
    public static DataSource.Factory dataSourceFactory;
    /**
     * Archive name handed to Util.unzip after an HTML update has been downloaded.
     */
    public static final String zipName = "data";
    /**
     * App-private "files" directory. File names from the page for downloads, uploads, recordings,
     * existence checks and deletes are all resolved against it.
     */
    public static File frameworkDirectory;
    /**
     * App-private "cache" directory. It holds the temporary video.mp4 copy made when a picked
     * video is read through a content URI.
     */
    public static File cacheDirectory;
    /**
     * Data URI of the last launching intent. It is cleared once it has been passed to app.onShown.
     */
    public static String deepLink;
    /**
     * Whether console messages are forwarded to the page's debug hook. onCreate restores it from
     * LOG_ENABLED and toggleLog flips it.
     */
    public static boolean showLogs = false;
    /**
     * Latest messaging token. It is sent to the page right away when loaded, or else in the
     * first-load script.
     */
    public static String fcmToken;
    /**
     * Evictor and database provider that onCreate builds before the shared SimpleCache is
     * constructed.
     */
    public static LeastRecentlyUsedCacheEvictor leastRecentlyUsedCacheEvictor;
    public static ExoDatabaseProvider exoDatabaseProvider;
    /**
     * Cache limit in bytes: 90 × 1024 × 1024 = 94,371,840.
     */
    public static int exoPlayerCacheSize = 90 * 1024 * 1024;
    public static SimpleExoPlayer simpleExoPlayer;
    /**
     * Install referrer string. It is kept so the first-load script can send it if it arrived
     * before the page finished loading.
     */
    public static String installReferrer;
    /**
     * Last whole percent reported during compression. Progress callbacks fire only when the value
     * goes up, so readings of 12.3 and then 12.9 give a single callback with 12.
     */
    public static int fdVideoCompressProgress = 0;
    /**
     * Bookmark toggle state shared by the bookmark and unbookmark overlay buttons. Each open call
     * resets it.
     */
    public static boolean bookmarked;
    /**
     * Root layout. The global layout listener assigns it, gives it bottom padding when the visible
     * area shrinks, and the video overlay is added to it.
     */
    public static RelativeLayout relativeLayout;
    /**
     * Static so that the next onCreate can destroy the WebView of an earlier activity instance
     * before installing its own.
     */
    private static WebView webView;
    private static WebViewClient client;
    /**
     * URL of the local entry page, with the platform script URL-encoded into its "s" query
     * parameter.
     */
    private static String fUrl;
    private static final String LAST_LINK = "LAST_LINK";
    private static final String PLAY_CANCELED = "PLAY_CANCELED";
    private static final String LOG_ENABLED = "LOG_ENABLED";
    private static String fileChooserExt;
    private static Map<String, String> inputImageOptions;
    private MediaRecorder mediaRecorder;
    private boolean recordingMedia = false;
    /**
     * Cancel flag per upload file name. It is a concurrent map because upload threads read it
     * while bridge calls write it.
     */
    private Map<String, Boolean> cancelUploader = new ConcurrentHashMap<>();
    /**
     * PRDownloader id per download URL, used by pause and cancel. Starting the same URL again
     * replaces the stored id.
     */
    private static final HashMap<String, Integer> urlIds = new HashMap<>();
    /**
     * Registered in onResume and unregistered in onPause, so only data notifications that arrive
     * while the activity is in the foreground reach the page. The message text is inserted as a
     * JavaScript expression exactly as received.
     */
    private BroadcastReceiver dataNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeJavascript("javascript:app.notification.enable && app.notification.onReceived && app.notification.onReceived(" + message + ")");
                }
            });
        }
    };
    private BroadcastReceiver locationServiceBroadcastReceiver;
    private BroadcastReceiver fcmTokenBroadcastReceiver;
    /**
     * Notification payload waiting for the page to load. It is cleared once delivered.
     */
    private String notificationData;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Name of the page function that receives the Google sign-in result. It is kept because the
     * result arrives later in onActivityResult.
     */
    private String thirdPartySignUpCallback;
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set by the first onPageFinished. Until then, executeJavascript and checkIntent hold back
     * their scripts.
     */
    private boolean loaded;
    /**
     * Physical display size in pixels, including system bar areas, as read by getRealSize in
     * onCreate.
     */
    private static int usableHeight;
    private static int usableWidth;
    /**
     * Key in this activity's own preferences. It defaults to true, meaning the install referrer
     * has not been read yet, and is set to false after a successful read.
     */
    private final String prefKey = "checkedInstallReferrer";
    /**
     * Details of the last compressed video as a JavaScript object literal. It is also set as
     * app.local.videoDetails in the first-load script.
     */
    public String fdScript;

    PackageUpdater packageUpdater;

    private static final int REQUEST_GOOGLE_SIGN_IN = 300;
    /**
     * Video flow order: REQUEST_VIDEO_TRIMMER (camera or gallery pick), then
     * REQUEST_VIDEO_TRIMMER_RESULT (trimmer screen), then REQUEST_THUMBNAIL (thumbnail screen),
     * then compression.
     */
    private static final int REQUEST_VIDEO_TRIMMER_RESULT = 342;
    private static final int REQUEST_VIDEO_TRIMMER = 18;
    private static final int REQUEST_THUMBNAIL = 19;
    /**
     * Single background thread for the install-referrer connection, so that work stays off the UI
     * thread.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock time in milliseconds, recorded on each onPause.
     */
    long wentToBackground = 0;
    /**
     * Pending WebView file chooser callback. At most one is kept, and it is cleared after it
     * receives a value.
     */
    private ValueCallback<Uri[]> mUploadMessageArr = null;
    private Uri mCapturedImageURI = null;

    /**
     * Forwards each received SMS to app.auth.sms.onReceived as two quoted JavaScript strings,
     * sender first. It listens only between startSms and stopSms.
     */
    BroadcastReceiver smsReceiver = new SmsReceiver(new SmsReceiver.Listener() {
        @Override
        public void OnSmsReceived(String text, String sender) {
            MainActivity.this.executeJavascript("javascript:app.auth.sms.onReceived && app.auth.sms.onReceived(" + jsString(sender) + ", " + jsString(text) + ")");
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Last video step: compresses the trimmed video named in preferences into
        // frameworkDirectory under fdVideoName. The outcome is reported through the page callbacks
        // that pfd stored as fdvcp and fddsc.
        if (requestCode == REQUEST_THUMBNAIL) {
            if (resultCode == RESULT_OK) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                VideoCompress.compressVideoLow(preferences.getString("fdVideoPath", null), frameworkDirectory.getAbsolutePath() + "/" + preferences.getString("fdVideoName", null), new VideoCompress.CompressListener() {
                    @Override
                    public void onStart() {
                        // Resets the shared progress value so that a new compression reports again
                        // from 0.
                        fdVideoCompressProgress = 0;
                    }

                    @Override
                    public void onSuccess() {
                        // Builds the details object from the values the trimmer result saved. For
                        // example, 15, 720 and 1280 give "{duration: 15, width: 720, height:
                        // 1280}", which becomes the second argument of the done callback.
                        fdScript = "{duration: " + preferences.getInt("fdDuration", 0) + ", width: " + preferences.getInt("fdWidth", 0) + ", height: " + preferences.getInt("fdHeight", 0) + "}";
                        final String doneCallback = preferences.getString("fddsc", null);
                        final String finalFdScript = fdScript;
                        if (doneCallback != null) {
                            // Compression callbacks may run off the UI thread, while the WebView
                            // must be called on it.
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:" + doneCallback + " && " + doneCallback + "(null, " + finalFdScript + ")");
                                }
                            });
                        }
                        // Removes the temporary copy that the Android 10+ pick path wrote, once
                        // compression has succeeded.
                        File file1 = new File(cacheDirectory.getAbsolutePath(), "video.mp4");
                        if (file1.exists()) {
                            file1.delete();
                        }
                    }

                    @Override
                    public void onFail() {
                        final String doneCallback = preferences.getString("fddsc", null);
                        if (doneCallback != null) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:" + doneCallback + " && " + doneCallback + "('failed')");
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(float percent) {
                        final String progressCallback = preferences.getString("fdvcp", null);
                        // Reports only when the whole-number percent rises, which keeps the page
                        // from getting a script per fractional step.
                        if (progressCallback != null && (int) percent > fdVideoCompressProgress) {
                            fdVideoCompressProgress = (int) percent;
                            final int wholePercent = (int) percent;
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:" + progressCallback + " && " + progressCallback + "(" + wholePercent + ")");
                                }
                            });
                        }
                    }


                });
            }
        } else if (requestCode == REQUEST_VIDEO_TRIMMER_RESULT) {
            // The trimmer returns its output URI. That path is saved for compression together with
            // duration and size (0 when missing), and the thumbnail screen is then started on the
            // same file.
            if (resultCode == RESULT_OK) {
                final Uri selectedUri = data.getData();
                if (selectedUri == null) {
                    Toast.makeText(getBaseContext(), getString(R.string.toast_cannot_retrieve_selected_video), Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    String srcPath = selectedUri.getPath();
                    editor.putString("fdVideoPath", srcPath);
                    editor.putInt("fdDuration", data.getIntExtra("duration", 0));
                    editor.putInt("fdWidth", data.getIntExtra("width", 0));
                    editor.putInt("fdHeight", data.getIntExtra("height", 0));
                    // apply() writes the in-memory preferences at once, so the compression step
                    // can read these values later.
                    editor.apply();
                    Intent intent = new Intent(this, ThumbnailActivity.class);
                    intent.putExtra("srcPath", srcPath);
                    intent.putExtra("dstPath", frameworkDirectory.getAbsolutePath() + "/" + preferences.getString("fdImageName", null));
                    startActivityForResult(intent, REQUEST_THUMBNAIL);
                }
            }
        } else if (requestCode == REQUEST_VIDEO_TRIMMER) {
            // The camera or gallery result gives a content URI, which is turned into a file path
            // for the trimmer screen.
            if (resultCode == RESULT_OK) {
                final Uri selectedUri = data.getData();
                if (selectedUri == null) {
                    Toast.makeText(getBaseContext(), getString(R.string.toast_cannot_retrieve_selected_video), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, VideoTrimmerActivity.class);
                    // On Android 10 and later, the content is copied through a file descriptor
                    // into cacheDirectory/video.mp4, so the trimmer gets a real file path. Older
                    // versions resolve the URI to a path through FileUtils.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            ParcelFileDescriptor parcelFileDescriptor = getBaseContext().getContentResolver().openFile(selectedUri, "r", null);
                            FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                            File file1 = new File(cacheDirectory.getAbsolutePath(), "video.mp4");
                            try {
                                copy(inputStream, file1);
                            } catch (IOException e) {
                                Toast.makeText(getBaseContext(), getString(R.string.toast_cannot_retrieve_selected_video), Toast.LENGTH_LONG).show();
                                return;
                            }
                            intent.putExtra("srcPath", file1.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), getString(R.string.toast_cannot_retrieve_selected_video), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        intent.putExtra("srcPath", FileUtils.getPath(this, selectedUri));
                    }
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // The trimmer writes to "original." plus the video name. The allowed length
                    // comes from pfd's maxDuration, or 60 when none was stored.
                    intent.putExtra("dstPath", frameworkDirectory.getAbsolutePath() + "/original." + preferences.getString("fdVideoName", null));
                    intent.putExtra("maxDuration", preferences.getInt("fdMaxDuration", 60));
                    startActivityForResult(intent, REQUEST_VIDEO_TRIMMER_RESULT);
                }
            }
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Hands the Facebook login result to the callback manager created in
            // onJavaScriptInterfaceThirdPartySignUp.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (mUploadMessageArr == null) {
                return;
            }
            // parseResult turns the result into the picked URIs, or null when cancelled. The
            // callback is cleared afterwards so the next chooser starts fresh.
            mUploadMessageArr.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mUploadMessageArr = null;
        } else if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            // Success calls the stored function as (null, idToken); failure calls it with the
            // exception message as the only argument.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                final GoogleSignInAccount account = task.getResult(ApiException.class);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript("javascript:" + thirdPartySignUpCallback + "(" + "null, '" + account.getIdToken() + "')");
                    }
                });

            } catch (final ApiException e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript("javascript:" + thirdPartySignUpCallback + "('" + e.getMessage() + "')");
                    }
                });
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        final View decorView = window.getDecorView();
        // Lets content draw behind the navigation bar. The global layout listener below then adds
        // bottom padding for any extra overlap.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // On Android 10 and later, stops the system from adding a contrast scrim behind the
        // transparent navigation bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            window.setNavigationBarContrastEnforced(false);
        }

        Point usableScreenSize = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        // getRealSize includes the system bar areas, so usableWidth and usableHeight are the full
        // physical pixel size.
        display.getRealSize(usableScreenSize);
        usableWidth = usableScreenSize.x;
        usableHeight = usableScreenSize.y;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // getDir creates the directory when it is missing, so the mkdirs call is a fallback.
        frameworkDirectory = this.getDir("files", Context.MODE_PRIVATE);
        if (!frameworkDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            frameworkDirectory.mkdirs();
        }
        cacheDirectory = this.getDir("cache", Context.MODE_PRIVATE);
        if (!cacheDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDirectory.mkdirs();
        }
        // Database mode lets PRDownloader keep download records, so a paused download can resume.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build();
        PRDownloader.initialize(getApplicationContext(), config);
        // The unpacked HTML bundle lives in this directory, and index.html is the page that loads.
        final File hua78dir = this.getDir("hua78", Context.MODE_PRIVATE);
        final File entry = new File(hua78dir, "index.html");
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Unpacks the bundled archive when the entry page is missing or the installed version code
        // is higher than the stored one. An app upgrade therefore replaces any HTML update
        // downloaded earlier.
        if (!entry.exists() || packageInfo.versionCode > preferences.getInt("versionCode", 0)) {
            Util.unzip("file:///android_asset/ia78", this);
        }

        Resources resources = this.getResources();
        float density = resources.getDisplayMetrics().density;
        // Screen sizes are sent in density-independent units. For example, 1080 px at density 2.75
        // gives 392.7.
        String script = "platform = {type: 'android', version: " + Build.VERSION.SDK_INT +
                ", device: {model: '" + Build.MODEL + "', manufacturer: '" + Build.MANUFACTURER + "', product: '" + Build.PRODUCT +
                "', screen: {width: " + usableWidth / density + ", height: " + usableHeight / density;

        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height in dp becomes the y origin of the safe area.
        float statusBarHeight = getResources().getDimensionPixelSize(resourceId) / density;

        script += ", safeArea: {origin: {x: 0, y: " + statusBarHeight + "}, width: " + usableWidth / density;

        int navigationBarHeight = 0;
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        // The navigation bar counts only when the device has no hardware menu key. Its height is
        // added into statusBarHeight, so the safe-area height below subtracts both bars.
        if (resourceId > 0 && !hasMenuKey) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
            statusBarHeight += navigationBarHeight / density;
        }

        // For example, 2400 px at density 2.75 is 872.7 dp; with a 24 dp status bar and a 48 dp
        // navigation bar, the safe-area height is 872.7 − 72 = 800.7.
        script += ", height: " + ((usableHeight / density) - statusBarHeight) + "}}}}; app.version.frame = " + packageInfo.versionCode + ";";
        try {
            //noinspection deprecation
            fUrl = "file://" + entry.getPath() + "?s=" + URLEncoder.encode(script, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final int finalNavigationBarHeight = navigationBarHeight;
        // Measures how far the visible frame's bottom sits above the physical screen bottom, and
        // turns any overlap beyond the navigation bar into bottom padding on the root layout, as
        // happens when the soft keyboard opens.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Integer systemNavigationBarHeight = null;
            public void onGlobalLayout() {
                relativeLayout = findViewById(R.id.relativeLayout);
                Rect r = new Rect();

                decorView.getWindowVisibleDisplayFrame(r);
                int visibleBottom = r.bottom;
                int totalViewportHeight = usableHeight;
                int difference = totalViewportHeight - visibleBottom;
                if (difference > finalNavigationBarHeight) {
                    // For example, usableHeight 2400, visible bottom 1500 and a 126 px navigation
                    // bar give a difference of 900 and bottom padding of 774.
                    int bottomPadding = difference - finalNavigationBarHeight;
                    // Padding changes only when the value differs, because each setPadding
                    // triggers another layout pass and with it this listener again.
                    if (relativeLayout.getPaddingBottom() != bottomPadding) {
                        relativeLayout.setPadding(0, 0, 0, bottomPadding);
                    }
                } else if (relativeLayout.getPaddingBottom() != 0) {
                    relativeLayout.setPadding(0, 0, 0, 0);
                }
            }
        });
        // Stored after the unzip check, so the next start compares against this version.
        preferences.edit().putInt("versionCode", packageInfo.versionCode).apply();

        showLogs = preferences.getBoolean(LOG_ENABLED, false);
        leastRecentlyUsedCacheEvictor = new LeastRecentlyUsedCacheEvictor(exoPlayerCacheSize);
        exoDatabaseProvider = new ExoDatabaseProvider(this);
        File videosDirectory = this.getDir("videos", Context.MODE_PRIVATE);
        if (!videosDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            videosDirectory.mkdirs();
        }
        // Created only once per process. Later activity instances keep the existing cache.
        if (MainActivity.simpleCache == null) {
            MainActivity.simpleCache = new SimpleCache(videosDirectory, leastRecentlyUsedCacheEvictor, exoDatabaseProvider);
        }
        // Releases the WebView of an earlier activity instance, for example after relaunch, before
        // the new layout supplies a fresh one.
        if (MainActivity.webView != null) {
            MainActivity.webView.destroy();
        }
        setContentView(R.layout.activity_main);
        MainActivity.webView = findViewById(R.id.webView);
        initWebView();
        // Receives refreshed tokens through the local "registrationComplete" broadcast. The token
        // goes to the page right away only if it has loaded; otherwise it waits in fcmToken.
        fcmTokenBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fcmToken = intent.getStringExtra("token");
                final String token = fcmToken;
                if (loaded) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript("javascript:app.notification.enable && app.i.notification.setToken && app.i.notification.setToken('" + token + "')");
                        }
                    });
                }
            }
        };
        // Fetches the current token once at startup. On failure it logs and leaves fcmToken as it
        // was.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        fcmToken = token;
                        if (loaded) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:app.notification.enable && app.i.notification.setToken && app.i.notification.setToken('" + token + "')");
                                }
                            });
                        }
                    }
                });
        // Registered here and unregistered in onDestroy, so it lives as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmTokenBroadcastReceiver, new IntentFilter("registrationComplete"));
        // Records the deep link and notification data of the launch intent; they are delivered
        // once the page has loaded.
        checkIntent(this.getIntent());
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // The referrer is read only until the first successful read, because the flag is then set
        // to false.
        if (sp.getBoolean(prefKey, true)) {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    referrerClient.startConnection(new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {
                            switch (responseCode) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    // Connection established
                                    ReferrerDetails response;
                                    try {
                                        response = referrerClient.getInstallReferrer();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    // The connection is closed once the details are read. The
                                    // referrer is sent now if the page has loaded, or else held
                                    // for the first-load script.
                                    referrerClient.endConnection();
                                    installReferrer = response.getInstallReferrer();
                                    final String referrer = installReferrer;
                                    if (loaded) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                executeJavascript("javascript:app.i.install.setReferrer('" + referrer + "')");
                                            }
                                        });
                                    }
                                    // commit() writes synchronously, which is acceptable here
                                    // because this callback runs off the UI thread.
                                    MainActivity.this.getPreferences(MODE_PRIVATE)
                                            .edit()
                                            .putBoolean(prefKey, false)
                                            .commit();
                                    break;
                            }
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {

                        }
                    });
                }
            });
        }

        // ask to disable battery optimization when the persistent location service is running
        String packageName;
        // When the location service was last started in persistent mode and is marked running,
        // asks again for the battery-optimization exemption. It uses the dialog texts saved when
        // the service started, with defaults in place.
        if (preferences.getBoolean("lsm", false)) {
            if (preferences.getString("LocationServiceState", "stopped").equals("running")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    packageName = this.getPackageName();
                    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(preferences.getString("dbot", "Disable battery optimization"))
                                .setMessage(preferences.getString("dbom", "Persistent location service needs disabling operating system battery optimization for this app. Otherwise the location service won't perform properly."))
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                                intent.setData(Uri.parse("package:" + packageName));
                                                MainActivity.this.startActivity(intent);
                                            }
                                });
                        AlertDialog alert = builder.setCancelable(false).create();
                        alert.show();
                    }
                }
            }
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Starts both the app package check and the HTML bundle update check.
        checkForUpdate();
        Log.e(TAG, "End of onCreate");
    }

    /**
     * Configures the single static WebView, installs its clients and the bridge, and then loads
     * fUrl. It must run after fUrl is set.
     */
    public void initWebView() {
        // The activity's onTouch watches this WebView for the three-finger gesture.
        MainActivity.webView.setOnTouchListener(this);
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = MainActivity.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //noinspection deprecation
        settings.setAllowUniversalAccessFromFileURLs(true);
        //noinspection deprecation
        settings.setAllowFileAccessFromFileURLs(true);
        // Lets media start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        MainActivity.webView.setBackgroundColor(Color.TRANSPARENT);
        // LOAD_NO_CACHE makes every load fetch fresh content, so updated bundle files are picked
        // up.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(MainActivity.webView, true);

        // Each callback delegates to an activity method, so the behavior lives in onClient*
        // methods.
        client = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onClientReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onClientPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onClientShouldOverrideUrlLoading(view, url);
            }
        };
        MainActivity.webView.setWebViewClient(client);

        WebChromeClient chrome = new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every resource the page asks for, such as camera or microphone, without
                // asking the user.
                request.grant(request.getResources());
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                MainActivity.this.onClientConsoleMessage(consoleMessage);
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts appear as dialogs only while the app is in the foreground. Otherwise it
                // returns false and leaves the alert to the WebView's default handling.
                if (BackgroundDetector.getInstance().isInForeground()) {
                    return MainActivity.this.onClientJsAlert(view, url, message, result);
                }
                return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                return MainActivity.this.onClientJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                return MainActivity.this.onClientJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows geolocation for the asking origin, but retain=false means the grant is
                // not remembered.
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one chooser may be pending. An earlier one is finished with null, so the
                // page's earlier request does not wait forever.
                if (mUploadMessageArr != null) {
                    mUploadMessageArr.onReceiveValue(null);
                    mUploadMessageArr = null;
                }
                mUploadMessageArr = filePathCallback;

                // createIntent builds the picker intent from the page's accept types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    mUploadMessageArr = null;
                    Toast.makeText(MainActivity.this, getString(R.string.file_chooser_error), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        };
        MainActivity.webView.setWebChromeClient(chrome);

        // The bridge object becomes window.Android in the page.
        MainActivity.webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        MainActivity.webView.loadUrl(fUrl);
    }

    /**
     * Forwards load errors to the page's debug hook and to the log. executeJavascript drops the
     * call before the first load.
     */
    public void onClientReceivedError(View view, WebResourceRequest request, WebResourceError error) {
        executeJavascript("javascript:app.debug.onSTDOut && app.debug.onSTDOut('" + error.toString() + "')");
        Log.e(TAG, "An error occurred" + error.toString());
    }

    public void onClientConsoleMessage(ConsoleMessage consoleMessage) {
        //noinspection ConstantConditions
        if (showLogs) {
            // Single quotes are replaced with spaces because the text goes inside a single-quoted
            // JavaScript string. Forwarding happens only in debug mode; logging always happens.
            executeJavascript("javascript:app.debug.onSTDOut && app.debug.onSTDOut('" + consoleMessage.message().replace('\'', ' ') + " line " + consoleMessage.lineNumber() + " level: " + consoleMessage.messageLevel().toString() + "')");
        }
        Log.e(TAG, "An error occurred" + consoleMessage.message());
    }

    /**
     * Shows the alert as a dialog that cannot be cancelled, so the page's alert returns only after
     * OK calls confirm().
     */
    public boolean onClientJsAlert(View view, String url, String message, final JsResult result) {
        //noinspection ConstantConditions
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                .setTitle("")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (result != null) {
                                    result.confirm();
                                }
                            }
                        });
        AlertDialog ab = builder.setCancelable(false).create();
        ab.show();
        return true;
    }

    /**
     * OK calls confirm() and Cancel calls cancel(), which the page's confirm() sees as true and
     * false.
     */
    public boolean onClientJsConfirm(View view, String url, String message, final JsResult result) {
        //noinspection ConstantConditions
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                .setTitle("")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (result != null) {
                                    result.confirm();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (result != null) {
                                    result.cancel();
                                }
                            }
                        });
        AlertDialog ab = builder.create();
        ab.show();
        return true;
    }

    /**
     * OK returns the typed text through confirm(text) and Cancel returns cancel(). The input field
     * starts empty.
     */
    public boolean onClientJsPrompt(View view, String url, String message, String defaultValue, final JsPromptResult result) {
        final EditText data = new EditText(view.getContext());
        //noinspection ConstantConditions
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                .setTitle("")
                .setView(data)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (result != null) {
                                    result.confirm(data.getText().toString());
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (result != null) {
                                    result.cancel();
                                }
                            }
                        });
        AlertDialog ab = builder.create();
        ab.show();
        return true;
    }

    /**
     * Runs on the first finished load only, and sends every held value to the page in one script.
     */
    public void onClientPageFinished(View view, String url) {
        if (loaded) {
            return;
        }
        loaded = true;
        String script = "javascript:";
        if (fcmToken != null) {
            script += "app.notification.enable && app.i.notification.setToken && app.i.notification.setToken('" + fcmToken + "');";
        }
        if (installReferrer != null) {
            // Inside the script this extra "javascript:" parses as a statement label, so the
            // setReferrer call still runs.
            script += "javascript:app.i.install.setReferrer('" + installReferrer + "');";
        }
        if (notificationData != null) {
            script += "app.notification.enable && app.notification.onReceived && app.notification.onReceived(" + notificationData + ");";
            notificationData = null;
        }
        script += "app.onShown && app.onShown(";
        if (deepLink != null) {
            script += jsString(deepLink);
            deepLink = null;
        }
        script += ");";
        if (fdScript != null) {
            script += "app.local.videoDetails = " + fdScript;
        }
        executeJavascript(script);
    }

    /**
     * URLs starting with "http" or "tel" open in an outside app and stay out of the WebView.
     * Everything else, including file URLs, loads in place.
     */
    public boolean onClientShouldOverrideUrlLoading(View view, String url) {
        if (url != null && (url.startsWith("http") || url.startsWith("tel"))) {
            //noinspection ConstantConditions
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.checkIntent(intent);
    }

    /**
     * Stores the intent's data URI and notification extra. notificationData is replaced on every
     * call, null included, while deepLink changes only when the intent has data. After the page
     * has loaded, both are delivered right away and cleared.
     */
    public void checkIntent(Intent intent) {
        if (intent.getData() != null) {
            deepLink = intent.getData().toString();
        }
        notificationData = intent.getStringExtra("notificationData");
        if (loaded) {
            String script = "";
            if (notificationData != null) {
                script = "app.notification.enable && app.notification.onReceived && app.notification.onReceived(" + notificationData + ");";
                notificationData = null;
            }
            if (deepLink != null) {
                script += "app.onShown && app.onShown(" + jsString(deepLink) + ")";
                deepLink = null;
            }
            if (!script.isEmpty()) {
                final String fscript = script;
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread because checkIntent may be called off it. It
                        // calls the WebView directly rather than executeJavascript, after its own
                        // loaded check above.
                        MainActivity.webView.loadUrl("javascript:" + fscript);
                    }
                });
            }
        }
    }

    /**
     * PackageUpdater checks for a newer app package. The HTML task reports back through
     * onUpdateHtmlStarted and onUpdateHtmlFinished.
     */
    public void checkForUpdate() {
        this.packageUpdater = new PackageUpdater(this, true);
        this.packageUpdater.checkForUpdate();

        UpdateHtmlTask updateHtmlTask = new UpdateHtmlTask(MainActivity.this, this);
        updateHtmlTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(dataNotificationReceiver, new IntentFilter("dataNotification"));
        if (MainActivity.simpleExoPlayer != null && MainActivity.simpleExoPlayerPaused) {
            MainActivity.simpleExoPlayer.setPlayWhenReady(true);
            MainActivity.simpleExoPlayerPaused = false;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmTokenBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        wentToBackground = System.currentTimeMillis();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataNotificationReceiver);
        super.onPause();
        if (MainActivity.simpleExoPlayer != null && MainActivity.simpleExoPlayer.getPlayWhenReady()) {
            MainActivity.simpleExoPlayer.setPlayWhenReady(false);
            MainActivity.simpleExoPlayerPaused = true;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //noinspection ConstantConditions
        if (view == webView) {
            boolean handled = false;
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                if (event.getPointerCount() == 3) {
                    showPasswordDialog();
                    handled = true;
                }
            }
            if (handled) {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares the entered text with a fixed string. On a match it toggles debug mode and shows
     * the stored token; otherwise it only closes the dialog.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter password to toggle the debug mode.");
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = input.getText().toString();
                if (password.equals("rty9")) {
                    toggleLog();
                    getToken();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows one of two store links depending on the flag. Tapping the link opens it, closes the
     * dialog and finishes the activity.
     */
    private void showDownloadBrowserDialog(final Activity activity, boolean chrome) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(R.layout.dialog_download_browser)
                .setCancelable(false)
                .create();

        dialog.show();

        TextView tv_chrome = dialog.findViewById(R.id.chrome);
        TextView tv_firefox = dialog.findViewById(R.id.firefox);

        if (chrome) {
            tv_chrome.setVisibility(View.VISIBLE);
            tv_firefox.setVisibility(View.GONE);
        } else {
            tv_chrome.setVisibility(View.GONE);
            tv_firefox.setVisibility(View.VISIBLE);
        }


        tv_chrome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/com.android.chrome/?l=fa"));
                MainActivity.this.startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        tv_firefox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/org.mozilla.firefox/?l=fa"));
                MainActivity.this.startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
    }


    @Override
    public void onBackPressed() {
        executeJavascript("javascript:app.control.onBack && app.control.onBack()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < grantResults.length; ++i) {
                    final boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    executeJavascript("javascript:app.i.security.permission.onReceived(" + requestCode + ", " + isGranted + ")");
                }
            }
        });
    }

    /**
     * Drops the script before the first load. Callers must be on the UI thread, which is why most
     * of them wrap this call in runOnUiThread.
     */
    private void executeJavascript(String script) {
        if (loaded) {
            webView.loadUrl(script);
        }
    }

    /** The value as a JavaScript string literal for a javascript: URL, whose %XX escapes are decoded before it runs. */
    private static String jsString(String value) {
        // For example, the text 50% off becomes "50% off" in quotes and then "50%25 off", which
        // decodes back to 50% off in the page.
        return JSONObject.quote(value).replace("%", "%25");
    }

    /**
     * Reads the "token" key from default preferences, shows it in a toast ("empty" when blank) and
     * copies it to the clipboard.
     */
    private void getToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = preferences.getString("token", "");
        DToast.makeText("FCM: " + (token == "" ? "empty" : token), Toast.LENGTH_LONG);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        Util.copyToClipboard(clipboard, token);
    }

    /**
     * Flips LOG_ENABLED and turns remote WebView debugging on or off to match, so the setting
     * holds across restarts.
     */
    private void toggleLog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean oldValue = preferences.getBoolean(LOG_ENABLED, false);
        if (oldValue) {
            WebView.setWebContentsDebuggingEnabled(false);
        } else {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        MainActivity.showLogs = !oldValue;
        preferences.edit().putBoolean(LOG_ENABLED, MainActivity.showLogs).apply();
        Toast.makeText(this, MainActivity.showLogs ? "Debug mode is on." : "Debug mode is off.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Records that the user declined, so checkPlayServices does not show the update dialog again.
     */
    private void setPlayServicesCanceled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(PLAY_CANCELED, true).apply();
    }

    /**
     * Remembers the applied update link, so the same link is refused next time, and tells the page
     * the update is done.
     */
    private void setLastDownloadedLink(String link) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putString(LAST_LINK, link).apply();
        DToast.makeText("Last update link changed.", Toast.LENGTH_SHORT);
        tellUpdateCompleted();
    }

    private void tellUpdateStarted() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeJavascript("javascript:app.update.onStarted && app.update.onStarted()");
            }
        });
    }

    /**
     * clearCache(true) also removes cached files on disk, so the page loads the newly unpacked
     * assets.
     */
    private void tellUpdateCompleted() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
                executeJavascript("javascript:app.update.onCompleted && app.update.onCompleted()");
            }
        });
    }

    private void setGoToWeb() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(GO_TO_WEB, true).apply();
    }

    /**
     * Returns true only when the services are available. For errors the user can fix, it shows the
     * update dialog unless the user declined it before.
     */
    private boolean checkPlayServices() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            // Google Play Services isn't available.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (!preferences.getBoolean(PLAY_CANCELED, false)) {
                    Log.i(TAG, "Will show google play services dialog...");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            makePlayServicesUpdateDialog(MainActivity.this).show();
                        }
                    });
                }
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Forwards a download percentage to the page's update progress hook on the UI thread.
     */
    public void downloadProgress(final int percent) {
        //noinspection ConstantConditions
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeJavascript("javascript:app.update.onProgressChanged && app.update.onProgressChanged(" + percent + ")");
            }
        });
    }

    private void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Applies an HTML update: a link equal to the last applied one is refused. Otherwise the file
     * is downloaded and unzipped on a new thread, and only after both succeed is the link
     * recorded, so a failed attempt can be retried with the same link.
     */
    public void onJavaScriptInterfaceUpdate(final String link) {
        DToast.makeText("Update address received: " + link, Toast.LENGTH_SHORT);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String lastLink = preferences.getString(LAST_LINK, "");
        if (link.equals(lastLink)) {
            DToast.makeText("Update is not valid." + link, Toast.LENGTH_SHORT);
            return;
        }
        tellUpdateStarted();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Util.downloadFile(link, MainActivity.this)) {
                    DToast.makeText("Update file downloaded.", Toast.LENGTH_LONG);
                    if (Util.unzip(zipName, MainActivity.this)) {
                        DToast.makeText("Update file decompressed.", Toast.LENGTH_LONG);
                        setLastDownloadedLink(link);
                    }
                } else {
                    DToast.makeText("Download update file failed.", Toast.LENGTH_LONG);
                }
            }

        });
        thread.start();
    }

    public void onJavaScriptInterfaceAndroidUpdate(String update) {
        // Parses the JSON into ApkUpdate and hands it to the updater created in checkForUpdate, so
        // that must have run first.
        this.packageUpdater.setNewLastApk(new Gson().fromJson(update, ApkUpdate.class));
    }

    /**
     * Sends the user to the home screen instead of finishing, so the activity stays alive in the
     * background.
     */
    public void onJavaScriptInterfaceExit() {
        DToast.makeText("Exit event invoked.", Toast.LENGTH_SHORT);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Opens the system share sheet with the given title. Any failure is shown as a toast.
     */
    public void onJavaScriptInterfaceShare(String title, String subject, String text) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, title));
        } catch (Exception e) {
            DToast.makeText(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Handles only the "appearance" option, a JSON object with optional statusBar and
     * backgroundColor. Gson parses it into a plain map.
     */
    public void onJavaScriptInterfaceSetOption(String name, String value) {
        if (name.equals("appearance")) {
            Map<String, Object> options = new Gson().fromJson(value, Map.class);
            // The light-status-bar flag exists from Android 6.0, hence the check for versions
            // above 5.1.
            if (options.get("statusBar") != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String statusBar = (String) options.get("statusBar");
                        View view = findViewById(android.R.id.content);
                        // "light" clears the light-status-bar flag, giving light icons; "dark"
                        // sets it, giving dark icons. Other values change nothing.
                        if (statusBar.equals("light")) {
                            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        } else if (statusBar.equals("dark")) {
                            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }
                    }
                });
            }
            if (options.get("backgroundColor") != null) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String backgroundColor = (String) options.get("backgroundColor");
                        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB.
                        findViewById(android.R.id.content).setBackgroundColor(Color.parseColor(backgroundColor));
                    }
                });
            }
        }
    }

    /**
     * Expects JSON like {type, settings}. The settings string is stored under a key chosen by type
     * ("alert", "data" or "message") and committed synchronously. Unknown types and bad JSON are
     * ignored.
     */
    public void onJavaScriptInterfaceSetSettings(String value) {
        try {
            String tag = new JSONObject(value).getString("type");
            if (tag.equals("alert")) {
                MyApplication.preferences.edit().putString("alertNotificationOptions", new JSONObject(value).getString("settings")).commit();
            } else if (tag.equals("data")) {
                MyApplication.preferences.edit().putString("dataNotificationOptions", new JSONObject(value).getString("settings")).commit();
            } else if (tag.equals("message")) {
                MyApplication.preferences.edit().putString("messageNotificationOptions", new JSONObject(value).getString("settings")).commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registers for incoming SMS broadcasts. stopSms must follow a matching start, because
     * unregistering a receiver that is not registered throws.
     */
    public void onJavaScriptInterfaceStartSms() {
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    public void onJavaScriptInterfaceStopSms() {
        unregisterReceiver(smsReceiver);
    }

    /**
     * Downloads url into frameworkDirectory under fileName. The three flags choose which page
     * callbacks fire, and all of them run on the UI thread.
     */
    public void onJavaScriptInterfaceStartDownloader(final String fileName, String url, final boolean startTag, final boolean progressTag, final boolean completeTag, String[] headers) {
        DownloadRequestBuilder downloader = PRDownloader.download(url, frameworkDirectory.getAbsolutePath(), fileName);
        if (headers != null) {
            // headers is a flat name/value list, for example ["Accept", "x", "Range", "y"]; ++i
            // reads the value, so the list must have an even length.
            for (int i = 0; i < headers.length; i++) {
                downloader.setHeader(headers[i], headers[++i]);
            }
        }
        DownloadRequest request = downloader.build();
        if (startTag) {
            request.setOnStartOrResumeListener(new OnStartOrResumeListener() {
                @Override
                public void onStartOrResume() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript("javascript:app.i.downloader.onStarted && app.i.downloader.onStarted('" + fileName + "')");
                        }
                    });
                }
            });
        }
        if (progressTag) {
            request.setOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgress(Progress progress) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript("javascript:app.i.downloader.onProgress && app.i.downloader.onProgress('" + fileName + "', " + progress.totalBytes + ", " + progress.currentBytes + ")");
                        }
                    });
                }
            });
        }
        // start returns the download id, which is stored by URL for pause and cancel.
        MainActivity.urlIds.put(url, request.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                if (completeTag) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript("javascript:app.i.downloader.onCompleted && app.i.downloader.onCompleted('" + fileName + "')");
                        }
                    });
                }
            }

            @Override
            public void onError(com.downloader.Error error) {
                // Errors also go through onCompleted, with the error text as a second argument.
                if (completeTag) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript("javascript:app.i.downloader.onCompleted && app.i.downloader.onCompleted('" + fileName + "', '" + error.toString() + "')");
                        }
                    });
                }
            }

        }));
    }

    public void onJavaScriptInterfacePauseDownloader(String url) {
        // The URL must have been started before, since the stored id is unboxed here.
        PRDownloader.pause(urlIds.get(url));
    }

    public void onJavaScriptInterfaceCancelDownloader(String url) {
        PRDownloader.cancel(urlIds.get(url));
    }

    /**
     * Cancels every download and clears PRDownloader's stored records.
     */
    public void onJavaScriptInterfaceCleanupDownloader() {
        PRDownloader.cancelAll();
        PRDownloader.cleanUp(999999);
    }

    /**
     * Records mono AAC audio into an MPEG-4 file in frameworkDirectory at 61440 bps (60 × 1024). A
     * second start while recording is ignored.
     */
    public void onJavaScriptInterfaceStartAudioRecorder(String fileName) {
        if (!this.recordingMedia) {
            recordingMedia = true;
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioEncodingBitRate(61440);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(frameworkDirectory.getAbsolutePath() + "/" + fileName);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            try {
                // If prepare fails, the recorder is released and the flag cleared, so a later
                // start can try again.
                mediaRecorder.prepare();
            } catch (IOException e) {
                Log.e("Audio recording", e.getLocalizedMessage());
                mediaRecorder.release();
                mediaRecorder = null;
                recordingMedia = false;
                return;
            }
            mediaRecorder.start();
        }
    }

    /**
     * Stops and releases the recorder and tells the page. stop can throw when almost nothing was
     * recorded, so the error is caught and release still runs.
     */
    public void onJavaScriptInterfaceStopAudioRecorder() {
        if (this.recordingMedia) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
            recordingMedia = false;

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeJavascript("javascript:app.i.media.audio.onRecorderStop && app.i.media.audio.onRecorderStop()");
                }
            });
        }
    }

    /**
     * Deletes the named file in frameworkDirectory. Whether the delete succeeded is not reported.
     */
    public void onJavaScriptInterfaceDelete(String fileName) {
        final File file = new File(frameworkDirectory, fileName);
        file.delete();
    }

    /**
     * Reports whether the named file exists, echoing tag back as a quoted string so the page can
     * match the reply to its request.
     */
    public void onJavaScriptInterfaceExists(final int tag, String fileName) {
        final File file = new File(frameworkDirectory, fileName);
        final boolean exists = file.exists();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeJavascript("javascript:app.i.file.onExists && app.i.file.onExists('" + tag + "', " + exists + ")");
            }
        });
    }

    /**
     * Uploads one file from frameworkDirectory as multipart/form-data on a new thread. The three
     * flags choose which page callbacks fire.
     */
    public void onJavaScriptInterfaceStartUploader(final String fileName, final String url, final boolean startTag, final boolean progressTag, final boolean completeTag, final String[] headers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int bytesRead, bytesAvailable, bufferSize;
                byte[] buffer;
                int maxBufferSize = 16 * 1024;
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String boundary = "--------------------";

                // Resets the flag, so a cancel from an earlier upload of the same name does not
                // stop this one.
                cancelUploader.put(fileName, false);
                FileInputStream inputStream = null;
                URL uploadUrl;
                DataOutputStream outputStream;
                final File file = new File(frameworkDirectory, fileName);
                if (file.exists()) {
                    HttpURLConnection connection = null;
                    try {
                        inputStream = new FileInputStream(file);
                        uploadUrl = new URL(url);
                        connection = (HttpURLConnection) uploadUrl.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "keep-alive");
                        if (headers != null) {
                            for (int i = 0; i < headers.length; i++) {
                                // Same flat name/value layout as the downloader headers, so the
                                // list must have an even length.
                                connection.setRequestProperty(headers[i], headers[++i]);
                            }
                        }
                        // Set after the custom headers, so it replaces any Content-Type the page
                        // passed.
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        // Opening the output stream connects. The started callback fires only
                        // after that succeeds.
                        outputStream = new DataOutputStream(connection.getOutputStream());
                        if (startTag) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:app.i.uploader.onStarted && app.i.uploader.onStarted('" + fileName + "')");
                                }
                            });
                        }

                        // Body layout: "--" plus the boundary, the optional extra field, the file
                        // part headers and a blank line, the file bytes, then the closing
                        // "--boundary--".
                        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        // this upload host expects an extra form field
                        if (uploadUrl.getHost().endsWith("files.example")) {
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"c\"" + lineEnd + lineEnd + "s" + lineEnd);
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        }
                        // The form field is named after the file name, while the filename
                        // attribute is always "file".
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"file\"" + lineEnd);
                        outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                        outputStream.writeBytes(lineEnd);

                        // The stream's available() count serves as the file size. For example,
                        // 40,000 bytes are sent as 16,384, 16,384 and 7,232 byte chunks.
                        bytesAvailable = inputStream.available();
                        final int totalBytes = bytesAvailable;

                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        final int chunkSize = bufferSize;
                        buffer = new byte[bufferSize];

                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                        {
                            int uploaded = 0;
                            while (bytesRead > 0) {
                                // Cancellation is checked before each chunk. Returning here skips
                                // the closing boundary and the response, and the finally block
                                // closes the resources.
                                if (cancelUploader.get(fileName)) {
                                    return;
                                }
                                outputStream.write(buffer, 0, bytesRead);
                                // Progress adds the first chunk's size for every write, so
                                // Math.min keeps the reported count within the total. For example,
                                // with 40,000 bytes it reports 16,384, 32,768 and then 40,000.
                                uploaded += chunkSize;
                                bytesAvailable = inputStream.available();
                                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                bytesRead = inputStream.read(buffer, 0, bufferSize);
                                if (progressTag) {
                                    final int fuploaded = uploaded;
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            executeJavascript("javascript:app.i.uploader.onProgress && app.i.uploader.onProgress('" + fileName + "', " + totalBytes + ", " + Math.min(fuploaded, totalBytes) + ")");
                                        }
                                    });
                                }
                            }
                        }

                        outputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

                        // Reading the response code completes the request. Only status 200 fires
                        // onCompleted; other codes are only logged.
                        int serverResponseCode = connection.getResponseCode();
                        String serverResponseMessage = connection.getResponseMessage();

                        Log.i("File uploading", "Response message: " + serverResponseMessage + ", code: " + serverResponseCode + ". name: " + fileName + ", url: " + url);
                        if (serverResponseCode == 200) {
                            if (completeTag) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        executeJavascript("javascript:app.i.uploader.onCompleted && app.i.uploader.onCompleted('" + fileName + "')");
                                    }
                                });
                            }
                        }

                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();
                        outputStream = null;
                    } catch (final MalformedURLException ex) {
                        ex.printStackTrace();
                        if (completeTag) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:app.i.uploader.onCompleted && app.i.uploader.onCompleted('" + fileName + "', '" + ex.getLocalizedMessage() + "')");
                                }
                            });
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        if (completeTag) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:app.i.uploader.onCompleted && app.i.uploader.onCompleted('" + fileName + "', '" + e.getLocalizedMessage() + "')");
                                }
                            });
                        }
                    } finally {
                        // a cancelled or failed upload lets go of the file and the connection too
                        try {
                            if (inputStream != null) inputStream.close();
                        } catch (IOException ignored) {
                        }
                        if (connection != null) connection.disconnect();
                    }
                } else {
                    // A missing file is reported through onCompleted with a "not found" message.
                    Log.e("File uploading", "File (" + fileName + ") not found.");
                    if (completeTag) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                executeJavascript("javascript:app.i.uploader.onCompleted && app.i.uploader.onCompleted('" + fileName + "', 'file (" + fileName + ") not found')");
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The running upload thread sees this flag before its next chunk and stops.
     */
    public void onJavaScriptInterfaceCancelUploader(String fileName) {
        cancelUploader.put(fileName, true);
    }

    /**
     * Starts the location service with the given interval, distance and identity. A non-null
     * funcName means persistent mode, which also asks for the battery-optimization exemption and
     * is remembered for later launches.
     */
    public void onJavaScriptInterfaceStartLocationService(
            int interval,
            int minDistance,
            String title,
            String message,
            String appName,
            String token,
            String funcName) {
        String tag = "highAccuracy";

        // From Android 4.4 the mode comes from LOCATION_MODE, mapped to "highAccuracy", "gps" or
        // "net", and anything else, including a missing setting, becomes "off".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                switch (locationMode) {
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        tag = "highAccuracy";
                        break;

                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        tag = "gps";
                        break;

                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        tag = "net";
                        break;

                    default:
                        tag = "off";
                }

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                tag = "off";
            }

        } else {
            // Before Android 4.4 the mode is inferred from the comma-separated list of allowed
            // providers.
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders.contains("gps") && locationProviders.contains("network")) {
                tag = "highAccuracy";
            } else if (locationProviders.contains("network")) {
                tag = "net";
            } else if (locationProviders.contains("gps")) {
                tag = "gps";
            } else {
                tag = locationProviders;
            }
        }

        // Compares references; the "off" values set above are the same interned literal, so the
        // check matches them.
        if (tag == "off") {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeJavascript("javascript:app.i.location.onStart && app.i.location.onStart('cannot start location service', 'off')");
                }
            });
            return;
        }
        final String fLocationMode = tag;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String state = preferences.getString("LocationServiceState", "stopped");
        // A running service is stopped first, so the new settings take effect on a fresh start.
        if (state.equals("running")) {
            onJavaScriptInterfaceStopLocationService();
        }

        final String packageName;
        // Asks for the battery-optimization exemption only in persistent mode, on Android 6.0 and
        // later, and only if the app is not already exempt. The page supplies the dialog texts.
        if (funcName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                MainActivity.this.startActivity(intent);
                            }
                        });
                AlertDialog alert = builder.setCancelable(false).create();
                alert.show();
            }
        }
        // The settings are passed to LocationService through its static fields, set before the
        // service is started.
        LocationService.interval = interval;
        LocationService.minDistance = minDistance;
        LocationService.appName = appName;
        LocationService.token = token;
        LocationService.funcName = funcName;
        // Saves the state, dialog texts and mode, so onCreate can repeat the exemption prompt
        // after a restart.
        preferences.edit().putString("LocationServiceState", "running").apply();
        preferences.edit().putString("dbot", title).apply();
        preferences.edit().putString("dbom", message).apply();
        preferences.edit().putBoolean("lsm", funcName != null).apply();

        Intent intent = new Intent(getApplication(), LocationService.class);
        // Android 8.0 and later require startForegroundService for a service started from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplication().startForegroundService(intent);
        } else {
            getApplication().startService(intent);
        }
        // Binding delivers the service instance to serviceConnection, which stores it in
        // locationService.
        getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Each start creates and registers a new receiver, and stop unregisters the latest one.
        // LocalBroadcastManager delivers on the main thread, so the WebView can be called here
        // directly.
        locationServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Sends longitude first, then latitude, altitude and accuracy, with 0 for any
                // missing extra.
                executeJavascript("javascript:app.i.location.set && app.i.location.set("
                        + intent.getDoubleExtra("lng", .0) + ", " + intent.getDoubleExtra("lat", .0)
                        + ", " + intent.getDoubleExtra("alt", .0) + "," + intent.getFloatExtra("acc", .0f) + ")");
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(locationServiceBroadcastReceiver, new IntentFilter("LocationService"));
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeJavascript("javascript:app.i.location.onStart && app.i.location.onStart(null, '" + fLocationMode + "')");
            }
        });
    }

    /**
     * Acts only when preferences say the service is running: it sends a "stop" action to the
     * service, detaches the location receiver and marks the state stopped.
     */
    public void onJavaScriptInterfaceStopLocationService() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getString("LocationServiceState", "stopped").equals("running")) {
            Intent intent = new Intent(getApplication(), LocationService.class);
            intent.setAction("stop");
            startService(intent);
            if (locationServiceBroadcastReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(locationServiceBroadcastReceiver);
            }
            preferences.edit().putString("LocationServiceState", "stopped").apply();
        }
    }

    /**
     * Each permission already held is reported as granted right away, one call per permission. The
     * rest are requested together with callbackId as the request code, and their results arrive
     * through onRequestPermissionsResult.
     */
    public void onJavaScriptInterfaceEnsurePermissions(final int callbackId, final String[] permissions) {
        List<String> nonExisting = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (ActivityCompat.checkSelfPermission(this,
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                nonExisting.add(permission);
            } else {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript("javascript:app.i.security.permission.onReceived(" + callbackId + ", true)");
                    }
                });
            }
        }
        if (nonExisting.size() > 0) {
            String[] temp = new String[nonExisting.size()];
            nonExisting.toArray(temp);

            // callbackId must fit the request-code range that AndroidX activities accept, which is
            // the lower 16 bits.
            ActivityCompat.requestPermissions(MainActivity.this,
                    temp,
                    callbackId);
        }
    }

    /**
     * For "facebook" it runs the SDK login and reports (null, accessToken), 'canceled' or an error
     * message to callback. For "google" it starts the sign-in screen, and onActivityResult reports
     * the ID token. Other providers are ignored.
     */
    public void onJavaScriptInterfaceThirdPartySignUp(String provider, String callback) {
        if (provider.equals("facebook")) {
            FacebookSdk.fullyInitialize();
            // A new callback manager is made per call, and onActivityResult routes Facebook
            // results to it.
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:" + callback + "(" + "null, '" + loginResult.getAccessToken().getToken() + "')");
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:" + callback + "('canceled')");
                                }
                            });
                        }

                        @Override
                        public void onError(final FacebookException exception) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript("javascript:" + callback + "('" + exception.getMessage() + "')");
                                }
                            });
                        }

                    });
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else if (provider.equals("google")) {
            thirdPartySignUpCallback = callback;
            // Asks for an ID token for the server client id in resources, plus the email.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .requestEmail()
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
        }
    }

    /**
     * "camera" records a new video and "gallery" picks one. Both lead into the trimmer flow in
     * onActivityResult, and other values do nothing.
     */
    public void onJavaScriptInterfaceFd(String option) {
        if (option.equals("camera")) {
            openVideoCapture();
        } else if (option.equals("gallery")) {
            openVideoGallery();
        }
    }

    /**
     * Caches the first 100 × 1024 = 102,400 bytes of each URL in simpleCache, one after another on
     * a new thread. A failure for one URL is logged and the loop moves on.
     */
    public void onJavaScriptInterfacePreloadVideos(String[] urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long maxBytes = 100 * 1024;
                long position = 0;
                for (int i = 0; i < urls.length; i++) {
                    Uri uri = Uri.parse(urls[i]);
                    DataSpec dataSpec = new DataSpec(uri, position, maxBytes, null);
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(MainActivity.this.getBaseContext(), com.google.android.exoplayer2.util.Util.getUserAgent(MainActivity.this.getBaseContext(), getString(R.string.app_name)));
                    DataSource dataSource = dataSourceFactory.createDataSource();
                    try {
                        CacheUtil.cache(dataSpec, MainActivity.simpleCache, dataSource, null, null);
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Moves and resizes the open overlay. Each margin is given in dp, and the size is the screen
     * minus the margins. Does nothing when no overlay is open.
     */
    public void onJavaScriptInterfaceMoveVideoPlayerV2(String options) {
        if (MainActivity.videoPlayerV2View != null) {
            Map<String, Object> _options = new Gson().fromJson(options, Map.class);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> options = _options;

                    float density = getResources().getDisplayMetrics().density;
                    // Gson parses JSON numbers in a plain map as Double, hence the casts. For
                    // example, density 3 with left and right 16 on a 1080 px screen gives w = 1080
                    // − 48 − 48 = 984.
                    int marginTop = options.get("top") != null ? (int) ((double) options.get("top") * density) : 0;
                    int marginRight = options.get("right") != null ? (int) ((double) options.get("right") * density) : 0;
                    int marginBottom = options.get("bottom") != null ? (int) ((double) options.get("bottom") * density) : 0;
                    int marginLeft = options.get("left") != null ? (int) ((double) options.get("left") * density) : 0;

                    int w = MainActivity.usableWidth - marginLeft - marginRight;
                    int h = MainActivity.usableHeight - marginTop - marginBottom;

                    long duration = options.get("duration") != null ? ((Double) options.get("duration")).longValue() : 0;
                    ResizeAnimation animation = new ResizeAnimation(MainActivity.videoPlayerV2View, w, h, marginTop, marginRight, marginBottom, marginLeft);
                    animation.setDuration(duration);
                    // These control points match the CSS "ease" curve.
                    animation.setInterpolator(new CubicBezierInterpolator(0.25, 0.1, 0.25, 1.0));
                    MainActivity.videoPlayerV2View.startAnimation(animation);

                    // The fill button is taken out during the animation and put back after it
                    // ends, at 35 dp in from the new bottom-right corner and at 22 dp size.
                    ImageView fillButton = MainActivity.videoPlayerV2View.findViewWithTag("fillButton");
                    if (fillButton != null) {
                        MainActivity.videoPlayerV2View.removeView(fillButton);
                    }

                    // The delay equals the animation duration. The null check covers an overlay
                    // closed in the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.videoPlayerV2View == null) return;
                            if (fillButton != null) {
                                RelativeLayout.LayoutParams lp =
                                        new RelativeLayout.LayoutParams(
                                                (int) (22 * density),
                                                (int) (22 * density));
                                lp.leftMargin = marginLeft + w - (int) (35 * density);
                                lp.topMargin = marginTop + h - (int) (35 * density);
                                MainActivity.videoPlayerV2View.addView(fillButton, lp);
                            }
                        }
                    }, duration);
                }
            });
        }
    }

    /**
     * Saves the current volume before muting so that unmute and later players can restore it.
     */
    public void onJavaScriptInterfaceMuteVideoPlayerV2() {
        if (MainActivity.simpleExoPlayer != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.exoPlayerVolume = MainActivity.simpleExoPlayer.getVolume();
                    MainActivity.simpleExoPlayer.setVolume(0f);
                }
            });
        }
    }

    public void onJavaScriptInterfaceUnMuteVideoPlayerV2() {
        if (MainActivity.simpleExoPlayer != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.simpleExoPlayer.setVolume(MainActivity.exoPlayerVolume);
                }
            });
        }
    }

    /**
     * Posted to the UI thread. It stops and releases the player, then removes the overlay, so the
     * next open builds a fresh player and view.
     */
    public void onJavaScriptInterfaceCloseVideoPlayerV2() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.videoPlayerV2View != null) {
                    MainActivity.simpleExoPlayer.setPlayWhenReady(false);
                    MainActivity.simpleExoPlayer.stop();
                    // the next video gets a new player, without this one's listeners
                    MainActivity.simpleExoPlayer.release();
                    MainActivity.simpleExoPlayer = null;
                    MainActivity.relativeLayout.removeView(MainActivity.videoPlayerV2View);
                    MainActivity.videoPlayerV2View = null;
                }
            }
        });
    }

    public void onJavaScriptInterfaceHideVideoPlayerV2() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.videoPlayerV2View != null) {
                    MainActivity.videoPlayerV2View.setAlpha(0);
                }
            }
        });
    }

    public void onJavaScriptInterfaceShowVideoPlayerV2() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.videoPlayerV2View != null) {
                    MainActivity.videoPlayerV2View.setAlpha(1);
                }
            }
        });
    }

    /**
     * Opens a new native video overlay from a JSON options map. Margins in dp set its position;
     * the map can also set rounding, rotation, poster image, fit, mute, looping or an end
     * callback, option buttons, and tap or touch callbacks.
     */
    public void onJavaScriptInterfaceOpenVideoPlayerV2(String options) {

        // The close runs first. Both calls post to the UI thread in order, so the old player is
        // gone before the new one is built.
        MainActivity.this.onJavaScriptInterfaceCloseVideoPlayerV2();

        final Map<String, Object> _options = new Gson().fromJson(options, Map.class);
        if (MainActivity.dataSourceFactory == null) {
            MainActivity.dataSourceFactory = new DefaultDataSourceFactory(MainActivity.this, com.google.android.exoplayer2.util.Util.getUserAgent(MainActivity.this, getString(R.string.app_name)));
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //noinspection ConstantConditions
                Map<String, Object> options = _options;

                // A player is built only when none remains, which after the close above is the
                // usual case.
                if (MainActivity.simpleExoPlayer == null) {
                    MainActivity.simpleExoPlayer = new SimpleExoPlayer.Builder(MainActivity.this).build();
                }
                final SimpleExoPlayer player = MainActivity.simpleExoPlayer;
                MainActivity.videoPlayerV2View = new RelativeLayout(MainActivity.this);
                // A ColorDrawable background, which the PlayerView branch reads back for its
                // shutter color.
                MainActivity.videoPlayerV2View.setBackgroundColor(Color.parseColor("#0f0f0f"));
                float density = getResources().getDisplayMetrics().density;
                int left, top, right, bottom;
                if (options.get("top") != null) {
                    top = (int) ((double) options.get("top") * density);
                } else {
                    top = 0;
                }
                if (options.get("right") != null) {
                    right = (int) ((double) options.get("right") * density);
                } else {
                    right = 0;
                }
                if (options.get("bottom") != null) {
                    bottom = (int) ((double) options.get("bottom") * density);
                } else {
                    bottom = 0;
                }
                if (options.get("left") != null) {
                    left = (int) ((double) options.get("left") * density);
                } else {
                    left = 0;
                }

                int w = MainActivity.usableWidth - left - right;
                int h = MainActivity.usableHeight - top - bottom;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.topMargin = top;
                lp.rightMargin = right;
                lp.bottomMargin = bottom;
                lp.leftMargin = left;
                relativeLayout.addView(MainActivity.videoPlayerV2View, lp);
                // "back" puts the WebView in front, so the video shows through the WebView's
                // transparent background and page content draws over it.
                if (Objects.equals(options.get("zMode"), "back")) {
                    webView.bringToFront();
                }
                if (options.get("borderRadius") != null) {
                    // Clips the overlay to a rounded rectangle whose radius is converted from dp
                    // to pixels.
                    final int borderRadius = (int) ((double) options.get("borderRadius") * density);
                    MainActivity.videoPlayerV2View.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), borderRadius);
                        }
                    });
                    MainActivity.videoPlayerV2View.setClipToOutline(true);
                }
                // A rotation angle in radians makes the video draw into a TextureView, which
                // follows view transforms such as rotation. For example, π/2 gives 90 degrees.
                if (options.get("rotationAngle") != null) {
                    @SuppressWarnings("DataFlowIssue")
                    Double rotationAngle = (Double) options.get("rotationAngle");
                    if (rotationAngle == null) {
                        rotationAngle = 0.0;
                    }
                    MainActivity.videoPlayerV2View.setRotation((float) Math.toDegrees(rotationAngle));
                    TextureView playerTextureView = new TextureView(MainActivity.this);
                    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    player.setVideoTextureView(playerTextureView);
                    MainActivity.videoPlayerV2View.addView(playerTextureView, lp2);
                } else {
                    // Without rotation, a PlayerView with no controls is used, and "cover" zooms
                    // the video to fill the area.
                    PlayerView playerView = new PlayerView(MainActivity.this);
                    playerView.setTag("playerView");
                    playerView.setUseController(false);
                    playerView.setShutterBackgroundColor(((ColorDrawable) MainActivity.videoPlayerV2View.getBackground()).getColor());
                    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    playerView.setPlayer(player);
                    if (Objects.equals(options.get("objectFit"), "cover")) {
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    }
                    MainActivity.videoPlayerV2View.addView(playerView, lp2);
                }
                // A base64 poster image covers the video until the player first becomes ready. It
                // then fades out over 300 ms and is set to GONE, so later state changes leave it
                // alone.
                if (options.get("imageBase64") != null) {
                    byte[] decodedString = Base64.decode((String) options.get("imageBase64"), Base64.DEFAULT);
                    ByteArrayInputStream bitmap = new ByteArrayInputStream(decodedString);
                    Drawable image = Drawable.createFromResourceStream(MainActivity.this.getResources(), null, bitmap, null, null);
                    try {
                        bitmap.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ImageView imageView = new ImageView(MainActivity.this);
                    if (Objects.equals(options.get("objectFit"), "cover")) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    imageView.setImageDrawable(image);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    MainActivity.videoPlayerV2View.addView(imageView, lp2);
                    MainActivity.simpleExoPlayer.addListener(new Player.EventListener() {
                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            if (imageView.getVisibility() != View.GONE) {
                                if (playbackState == Player.STATE_READY) {
                                    AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                                    fadeOut.setDuration(300);
                                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            imageView.setVisibility(View.GONE);
                                        }
                                    });
                                    imageView.startAnimation(fadeOut);
                                }
                            }
                        }
                    });
                }

                // With onEnded the video plays once, and at the end the overlay closes and the
                // named function is called. Without it the video loops.
                if (options.get("onEnded") != null) {

                    MainActivity.simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                    MainActivity.simpleExoPlayer.addListener(new Player.EventListener() {
                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            if (playbackState == Player.STATE_ENDED) {
                                MainActivity.this.onJavaScriptInterfaceCloseVideoPlayerV2();
                                executeJavascript("javascript:" + options.get("onEnded") + "()");
                            }
                        }
                    });
                } else {
                    MainActivity.simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                }
                Uri uri;
                // The source is url, then uri, and otherwise path taken relative to the parent of
                // the app's files directory.
                if (options.get("url") != null) {
                    uri = Uri.parse((String) options.get("url"));
                } else if (options.get("uri") != null) {
                    uri = Uri.parse((String) options.get("uri"));
                } else {
                    uri = Uri.parse("file://" + MainActivity.this.getFilesDir().getParent() + "/" + options.get("path"));
                }
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(MainActivity.dataSourceFactory).createMediaSource(uri);
                MainActivity.simpleExoPlayer.prepare(mediaSource);
                // The presence of "muted" alone mutes, whatever its value; otherwise the saved
                // volume is used.
                if (options.get("muted") != null) {
                    MainActivity.simpleExoPlayer.setVolume(0f);
                } else {
                    MainActivity.simpleExoPlayer.setVolume(MainActivity.exoPlayerVolume);
                }
                MainActivity.simpleExoPlayer.setPlayWhenReady(true);

                // The option buttons sit in a 30 dp column on the right, with tops at 0, 40, 80
                // and 120 dp. Each pair (share and block, bookmark and unbookmark, profile and
                // delete, add-session and report) shares one slot.
                RelativeLayout optionsContainer = new RelativeLayout(MainActivity.this);
                int iconSize = (int) (30 * density);
                boolean willContainOptions = false;
                if (options.get("otsb") != null) {
                    ImageView share = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_shareblack);
                    share.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (0 * density);
                    lp2.leftMargin = (int) (10 * density);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otsb") + "()");
                        }
                    });
                    optionsContainer.addView(share, lp2);
                    willContainOptions = true;
                }
                if (options.get("otbbl") != null) {
                    ImageView share = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_blockblack);
                    share.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (0 * density);
                    lp2.leftMargin = (int) (10 * density);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otbbl") + "()");
                        }
                    });
                    optionsContainer.addView(share, lp2);
                    willContainOptions = true;
                }
                if (options.get("otbb") != null) {
                    // otbb starts unbookmarked and otub starts bookmarked. Both toggle the shared
                    // flag and the icon on each tap before calling their function.
                    MainActivity.bookmarked = false;
                    final ImageView bookmark = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_bookmarkblack);
                    bookmark.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (40 * density);
                    lp2.leftMargin = (int) (10 * density);
                    bookmark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainActivity.bookmarked) {
                                MainActivity.bookmarked = false;
                                Drawable c = MainActivity.this.getDrawable(R.drawable.ic_bookmarkblack);
                                bookmark.setImageDrawable(c);
                            } else {
                                MainActivity.bookmarked = true;
                                Drawable c = MainActivity.this.getDrawable(R.drawable.ic_bookmarkorange);
                                bookmark.setImageDrawable(c);
                            }
                            executeJavascript("javascript:" + options.get("otbb") + "()");
                        }
                    });
                    optionsContainer.addView(bookmark, lp2);
                    willContainOptions = true;
                }
                if (options.get("otub") != null) {
                    MainActivity.bookmarked = true;
                    final ImageView unbookmark = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_bookmarkorange);
                    unbookmark.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (40 * density);
                    lp2.leftMargin = (int) (10 * density);
                    unbookmark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainActivity.bookmarked) {
                                MainActivity.bookmarked = false;
                                Drawable c = MainActivity.this.getDrawable(R.drawable.ic_bookmarkblack);
                                unbookmark.setImageDrawable(c);
                            } else {
                                MainActivity.bookmarked = true;
                                Drawable c = MainActivity.this.getDrawable(R.drawable.ic_bookmarkorange);
                                unbookmark.setImageDrawable(c);
                            }
                            executeJavascript("javascript:" + options.get("otub") + "()");
                        }
                    });
                    optionsContainer.addView(unbookmark, lp2);
                    willContainOptions = true;
                }
                if (options.get("otpb") != null) {
                    ImageView profile = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_profileblack);
                    profile.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (80 * density);
                    lp2.leftMargin = (int) (10 * density);
                    profile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otpb") + "()");
                        }
                    });
                    optionsContainer.addView(profile, lp2);
                    willContainOptions = true;
                }
                if (options.get("otdb") != null) {
                    ImageView profile = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_deleteblack);
                    profile.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (80 * density);
                    lp2.leftMargin = (int) (10 * density);
                    profile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otdb") + "()");
                        }
                    });
                    optionsContainer.addView(profile, lp2);
                    willContainOptions = true;
                }
                if (options.get("otatsb") != null) {
                    ImageView profile = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_addsessionblack);
                    profile.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (120 * density);
                    lp2.leftMargin = (int) (10 * density);
                    profile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otatsb") + "()");
                        }
                    });
                    optionsContainer.addView(profile, lp2);
                    willContainOptions = true;
                }
                if (options.get("otrb") != null) {
                    ImageView report = new ImageView(MainActivity.this);
                    Drawable d = MainActivity.this.getDrawable(R.drawable.ic_reportblack);
                    report.setImageDrawable(d);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    lp2.topMargin = (int) (120 * density);
                    lp2.leftMargin = (int) (10 * density);
                    report.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otrb") + "()");
                        }
                    });
                    optionsContainer.addView(report, lp2);
                    willContainOptions = true;
                }
                // The column is 55 × 200 dp, placed 40 dp down at the right edge and hidden until
                // the options button is tapped.
                if (willContainOptions) {
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int) (55 * density), (int) (200 * density));
                    lp2.topMargin = (int) (40 * density);
                    lp2.leftMargin = w - (int) (55 * density);
                    optionsContainer.setAlpha(0);
                    videoPlayerV2View.addView(optionsContainer, lp2);

                    ImageView showButton = new ImageView(MainActivity.this);
                    Drawable c = MainActivity.this.getDrawable(R.drawable.ic_optionswhite);
                    showButton.setImageDrawable(c);
                    showButton.setPadding((int) (15 * density), (int) (20 * density), (int) (20 * density), (int) (16 * density));
                    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams((int) (55 * density), (int) (40 * density));
                    lp3.topMargin = (int) (0 * density);
                    lp3.leftMargin = w - (int) (55 * density);
                    showButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The alpha value holds the state; it is set at once and the 500 ms
                            // animation only shows the change.
                            if (optionsContainer.getAlpha() == 0) {
                                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                fadeIn.setDuration(500);
                                optionsContainer.setAlpha(1);
                                optionsContainer.startAnimation(fadeIn);
                            } else {
                                AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                                fadeOut.setDuration(500);
                                optionsContainer.setAlpha(0);
                                optionsContainer.startAnimation(fadeOut);
                            }
                        }
                    });
                    videoPlayerV2View.addView(showButton, lp3);
                }
                // Close button, 44 dp, at the top-left corner.
                if (options.get("otcb") != null) {
                    ImageView close = new ImageView(MainActivity.this);
                    Drawable c = MainActivity.this.getDrawable(R.drawable.ic_closewhite);
                    close.setImageDrawable(c);
                    close.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (16 * density));
                    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams((int) (44 * density), (int) (44 * density));
                    lp3.topMargin = (int) (0 * density);
                    lp3.leftMargin = (int) (0 * density);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otcb") + "()");
                        }
                    });
                    videoPlayerV2View.addView(close, lp3);
                }
                // Fill button, 48 dp, at the bottom-left corner. Its tag lets the move method find
                // it.
                if (options.get("otfc") != null) {
                    ImageView fillButton = new ImageView(MainActivity.this);
                    fillButton.setTag("fillButton");
                    Drawable c = MainActivity.this.getDrawable(R.drawable.ic_fillwhite);
                    fillButton.setImageDrawable(c);
                    fillButton.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (16 * density));
                    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams((int) (48 * density), (int) (48 * density));
                    lp3.topMargin = h - (int) (48 * density);
                    lp3.leftMargin = (int) (0 * density);
                    fillButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("otfc") + "()");
                        }
                    });
                    MainActivity.videoPlayerV2View.addView(fillButton, lp3);
                }
                if (options.get("onTapVideo") != null) {
                    MainActivity.videoPlayerV2View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeJavascript("javascript:" + options.get("onTapVideo") + "()");
                        }
                    });
                }
                // Sends touch positions in dp relative to the overlay. Returning false lets the
                // view handle the touch too, so move and end events arrive only when the view
                // takes the down event, as it does once onTapVideo makes it clickable.
                if (options.get("onTouchStart") != null || options.get("onTouchMove") != null || options.get("onTouchEnd") != null || options.get("onTouchCancel") != null) {
                    MainActivity.videoPlayerV2View.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN && options.get("onTouchStart") != null) {
                                executeJavascript("javascript:" + options.get("onTouchStart") + "(" + event.getX() / density + ", " + event.getY() / density + ")");
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE && options.get("onTouchMove") != null) {
                                executeJavascript("javascript:" + options.get("onTouchMove") + "(" + event.getX() / density + ", " + event.getY() / density + ")");
                            } else if (event.getAction() == MotionEvent.ACTION_UP && options.get("onTouchEnd") != null) {
                                executeJavascript("javascript:" + options.get("onTouchEnd") + "(" + event.getX() / density + ", " + event.getY() / density + ")");
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL && options.get("onTouchCancel") != null) {
                                executeJavascript("javascript:" + options.get("onTouchCancel") + "(" + event.getX() / density + ", " + event.getY() / density + ")");
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks Play for a review flow and launches it only when that request succeeds; failures are
     * silent.
     */
    public void onJavaScriptInterfaceRequestReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(MainActivity.this, reviewInfo);
            }
        });
    }

    /**
     * Logs an analytics event. params is a JSON object whose values are all stored as strings; bad
     * JSON still logs the event with whatever keys were read first.
     */
    public void onJavaScriptInterfaceLogEvent(String type, String name, String params) {
        if (params == null) {
            mFirebaseAnalytics.logEvent(name, null);
        } else {
            Bundle bundle = new Bundle();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(params);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    bundle.putString(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mFirebaseAnalytics.logEvent(name, bundle);
        }
    }

    /**
     * Bridge exposed to the page as Android. WebView runs these calls on its own background
     * thread, which is why the handlers post WebView and view work to the UI thread.
     */
    public class JavaScriptInterface {

        Activity mContext;

        JavaScriptInterface(Activity c) {
            mContext = c;
        }

        @JavascriptInterface
        public void update(final String link) {
            MainActivity.this.onJavaScriptInterfaceUpdate(link);
        }

        @JavascriptInterface
        public void androidUpdate(String update) {
            MainActivity.this.onJavaScriptInterfaceAndroidUpdate(update);
        }

        @JavascriptInterface
        public void exit() {
            MainActivity.this.onJavaScriptInterfaceExit();
        }

        @JavascriptInterface
        public void share(String title, String subject, String text) {
            MainActivity.this.onJavaScriptInterfaceShare(title, subject, text);
        }

        @JavascriptInterface
        public void setSettings(String value) {
            MainActivity.this.onJavaScriptInterfaceSetSettings(value);
        }

        @JavascriptInterface
        public void setOption(String name, String value) {
            MainActivity.this.onJavaScriptInterfaceSetOption(name, value);
        }

        @JavascriptInterface
        public void startSms() {
            MainActivity.this.onJavaScriptInterfaceStartSms();
        }

        @JavascriptInterface
        public void stopSms() {
            MainActivity.this.onJavaScriptInterfaceStopSms();
        }

        /**
         * Keeps the screen on while the flag is set; enableDisplayOff clears it.
         */
        @JavascriptInterface
        public void disableDisplayOff() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @JavascriptInterface
        public void enableDisplayOff() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @JavascriptInterface
        public void startDownloader(final String fileName, String url, final boolean startTag, final boolean progressTag, final boolean completeTag, String[] headers) {
            MainActivity.this.onJavaScriptInterfaceStartDownloader(fileName, url, startTag, progressTag, completeTag, headers);
        }

        @JavascriptInterface
        public void pauseDownloader(String url) {
            MainActivity.this.onJavaScriptInterfacePauseDownloader(url);
        }

        @JavascriptInterface
        public void cancelDownloader(String url) {
            MainActivity.this.onJavaScriptInterfaceCancelDownloader(url);
        }

        @JavascriptInterface
        public void cleanupDownloader() {
            MainActivity.this.onJavaScriptInterfaceCleanupDownloader();
        }

        @JavascriptInterface
        public void startAudioRecorder(String fileName) {
            MainActivity.this.onJavaScriptInterfaceStartAudioRecorder(fileName);
        }

        @JavascriptInterface
        public void stopAudioRecorder() {
            MainActivity.this.onJavaScriptInterfaceStopAudioRecorder();
        }

        @JavascriptInterface
        public void delete(String fileName) {
            MainActivity.this.onJavaScriptInterfaceDelete(fileName);
        }

        @JavascriptInterface
        public void exists(final int tag, String fileName) {
            MainActivity.this.onJavaScriptInterfaceExists(tag, fileName);
        }

        @JavascriptInterface
        public void startUploader(final String fileName, final String url, final boolean startTag, final boolean progressTag, final boolean completeTag, final String[] headers) {
            MainActivity.this.onJavaScriptInterfaceStartUploader(fileName, url, startTag, progressTag, completeTag, headers);
        }

        @JavascriptInterface
        public void cancelUploader(String fileName) {
            MainActivity.this.onJavaScriptInterfaceCancelUploader(fileName);
        }

        @JavascriptInterface
        public void startLocationService(
                int interval,
                int minDistance,
                String title,
                String message,
                String appName,
                String token,
                String funcName) {
            MainActivity.this.onJavaScriptInterfaceStartLocationService(
                    interval,
                    minDistance,
                    title,
                    message,
                    appName,
                    token,
                    funcName);
        }

        @JavascriptInterface
        public void stopLocationService() {
            MainActivity.this.onJavaScriptInterfaceStopLocationService();
        }

        @JavascriptInterface
        public void ensurePermissions(final int tag, final String[] permissions) {
            MainActivity.this.onJavaScriptInterfaceEnsurePermissions(tag, permissions);
        }

        @JavascriptInterface
        public void thirdPartySignUp(String provider, String callback) {
            MainActivity.this.onJavaScriptInterfaceThirdPartySignUp(provider, callback);
        }

        /**
         * Stores names, the time limit and callback names in default preferences for the later
         * video steps, then starts the chosen capture.
         */
        @JavascriptInterface
        public void pfd(String option, String imageName, String videoName, int maxDuration, String videoCompressProgressCallback, String doneCallback, String audioCallback) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext()).edit();
            editor.putString("fdImageName", imageName);
            editor.putString("fdVideoName", videoName);
            editor.putInt("fdMaxDuration", maxDuration);
            editor.putString("fdvcp", videoCompressProgressCallback);
            editor.putString("fddsc", doneCallback);
            editor.putString("fdiar", audioCallback);
            editor.apply();
            MainActivity.this.onJavaScriptInterfaceFd(option);
        }

        @JavascriptInterface
        public void preloadVideos(String[] urls) {
            MainActivity.this.onJavaScriptInterfacePreloadVideos(urls);
        }

        @JavascriptInterface
        public void moveVideoPlayerV2(String options) {
            MainActivity.this.onJavaScriptInterfaceMoveVideoPlayerV2(options);
        }

        @JavascriptInterface
        public void muteVideoPlayerV2() {
            MainActivity.this.onJavaScriptInterfaceMuteVideoPlayerV2();
        }

        @JavascriptInterface
        public void unmuteVideoPlayerV2() {
            MainActivity.this.onJavaScriptInterfaceUnMuteVideoPlayerV2();
        }

        @JavascriptInterface
        public void closeVideoPlayerV2() {
            MainActivity.this.onJavaScriptInterfaceCloseVideoPlayerV2();
        }

        @JavascriptInterface
        public void hideVideoPlayerV2() {
            MainActivity.this.onJavaScriptInterfaceHideVideoPlayerV2();
        }

        @JavascriptInterface
        public void showVideoPlayerV2() {
            MainActivity.this.onJavaScriptInterfaceShowVideoPlayerV2();
        }

        @JavascriptInterface
        public void openVideoPlayerV2(String options) {
            MainActivity.this.onJavaScriptInterfaceOpenVideoPlayerV2(options);
        }

        @JavascriptInterface
        public void relaunch() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // recreate runs onCreate again, which destroys the current static WebView and
                    // loads the page anew.
                    MainActivity.this.recreate();
                }
            });
        }

        @JavascriptInterface
        public void requestReview() {
            MainActivity.this.onJavaScriptInterfaceRequestReview();
        }

        @JavascriptInterface
        public void logEvent(String type, String name, String params) {
            MainActivity.this.onJavaScriptInterfaceLogEvent(type, name, params);
        }

    }

    /**
     * Builds the dialog that cannot be cancelled. OK opens the Play services store page, with the
     * web page as a fallback when no store app handles market links. Cancel records the refusal.
     */
    public DialogPlus makePlayServicesUpdateDialog(final Activity activity) {
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setGravity(Gravity.CENTER)
                .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHolder(new ViewHolder(R.layout.dialog_play_services_update))
                .setCancelable(false)
                .create();

        Button btn_ok = dialog.getHolderView().findViewById(R.id.ok);
        Button btn_cancel = dialog.getHolderView().findViewById(R.id.cancel);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (android.content.ActivityNotFoundException e) {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
                dialog.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlayServicesCanceled();
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Records a video with the camera and returns to REQUEST_VIDEO_TRIMMER.
     */
    private void openVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, REQUEST_VIDEO_TRIMMER);
    }

    /**
     * Picks an openable video through a chooser and returns to REQUEST_VIDEO_TRIMMER.
     */
    private void openVideoGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_video)), REQUEST_VIDEO_TRIMMER);
    }

    /**
     * Copies src into dst through a 1 KB buffer. Both streams are closed even when the copy fails,
     * src in the finally block and the output by try-with-resources.
     */
    public static void copy(FileInputStream src, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (src != null) {
                src.close();
            }
        }
    }

    @Override
    public void onUpdateHtmlStarted(BaseTask.WebServiceRespond respond, boolean isCancelled) {
        if (respond.ok) {
            tellUpdateStarted();
        }
    }

    @Override
    public void onUpdateHtmlFinished(BaseTask.WebServiceRespond respond) {
        if (respond.ok) {
            tellUpdateCompleted();
        }
    }

    /**
     * Keeps locationService in step with the binding made when the location service starts,
     * matching by class name.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (name.getClassName().endsWith("LocationService")) {
                locationService = ((LocationService.LocationServiceBinder) service).getService();
                Log.e(TAG, "location service connected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name.getClassName().endsWith("LocationService")) {
                locationService = null;
                Log.e(TAG, "location service disconnected");
            }
        }
    };

}
