/*
 * Keeps one pending app update and moves it through a prompt, a download and an install. The
 * update is stored as JSON in the shared preferences. setNewLastApk takes an update announced from
 * outside, and checkForUpdate resumes whatever is stored; both end in analyzeApkUpdate, which
 * picks a dialog from the link type and the stored updateState. The download runs in
 * DownloadApkService, which reports back through DownloadReceiver; the receiver re-reads the
 * stored update, so the preferences hold the state shared between this object and the service. In
 * automatic mode dialogs appear on the activity; otherwise the prompt and install steps go to the
 * listener. An update is forced when the installed versionCode is below its min_version.
 */
package com.brisaro.client.Utils.PackageUpdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brisaro.client.MyApplication;
import com.brisaro.client.R;
import com.brisaro.client.Utils.FileProvider;
import com.brisaro.client.Utils.PermissionUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * This class handles new apk updates, downloads them if needed and also prompts users to install them
 */
public class PackageUpdater {
    public static final String TAG = "PackageUpdater";
    /**
     * Prefix of the downloaded file name, which is followed by an underscore and the update
     * version.
     */
    public static final String APPLICATION_NAME = "LakLak";
    /**
     * Preference keys for the flag that an update is stored and for its JSON form;
     * setNewUpdateAvailable writes both and resetNewUpdateAvailable clears both.
     */
    public static final String DOWNLOADED_APK_UPDATE_AVAILABLE = "DOWNLOADED_APK_UPDATE_AVAILABLE";
    public static final String DOWNLOADED_APK_UPDATE_JSON = "DOWNLOADED_APK_UPDATE_JSON";
    /**
     * Set just before the installer opens, so the next checkForUpdate can tell that an install was
     * attempted and clean up after it.
     */
    public static final String INSTALLING_APK = "INSTALLING_APK";
    /**
     * Stored type marker; any value other than candroid, including a missing key, makes
     * removePreviousApkUpdateIfNeeded discard the stored update.
     */
    public static final String APPLICATION_TYPE = "APPLICATION_TYPE";

    /**
     * May be null; the dialog methods and the service start check it before using it.
     */
    Activity activity;
    PackageUpdaterListener packageUpdaterListener;
    /**
     * When false, no dialogs are built: the available and downloaded events go only to the
     * listener.
     */
    private boolean automaticMode;
    /**
     * Kept so stopAllProcesses can dismiss them, so a second request while one is showing returns
     * it instead of stacking another, and so the receiver can update the downloading one.
     */
    Dialog newUpdateAvailableDialog;
    Dialog newUpdateDownloadingDialog;
    Dialog newUpdateDownloadedDialog;

    /**
     * Nothing is read or started here; call checkForUpdate or setNewLastApk to begin.
     */
    public PackageUpdater(Activity activity, boolean automaticMode) {
        this.activity = activity;
        this.automaticMode = automaticMode;
    }

    public void setPackageUpdaterListener(PackageUpdaterListener packageUpdaterListener) {
        this.packageUpdaterListener = packageUpdaterListener;
    }

    /**
     * Accepts an update announced by the server. With no reset value and an update already stored
     * it does nothing. Otherwise the update is taken only if its version is above the installed
     * one. For example, with installed 12, new 14 and nothing stored, 14 is stored and its prompt
     * shown. REPLACE first clears the store, so the null branch below is taken.
     */
    public void setNewLastApk(ApkUpdate apkUpdate) {
        //If reset == RESET, reset the whole download and stop
        //If reset == REPLACE, reset the current update and then continue with the new version
        if(apkUpdate.reset != null && !apkUpdate.reset.equals("")){
            // Case is ignored. RESET clears and returns without looking at the new version at all.
            if(apkUpdate.reset.toUpperCase().equals("RESET")){
                resetNewUpdateAvailable();
                stopAllProcesses();
                return;
            }else if(apkUpdate.reset.toUpperCase().equals("REPLACE")){
                resetNewUpdateAvailable();
                stopAllProcesses();
            }
        }else if(getNewUpdateAvailable() != null)
            return;

        // getApkVersion gives Integer.MAX_VALUE when the package cannot be read, so in that case
        // no update ever counts as newer.
        if(getApkVersion() < apkUpdate.version) {
            Log.v(TAG, "New apk update is available." + "current version = " + getApkVersion() + ", " +
                    "update version = " + apkUpdate.version);
            // Server data starts fresh with retry count zero and state None, which sends an APK
            // update to the available prompt first.
            apkUpdate.retryNumber = 0;
            apkUpdate.updateState = ApkUpdate.UpdateState.None;
            //Check the current update we have
            ApkUpdate prevApkUpdate = getNewUpdateAvailable();
            // Reached with a stored update only when reset holds a value other than RESET or
            // REPLACE. For example, stored 13 and new 14 replaces it, while stored 14 or 15 leaves
            // it as is.
            if(prevApkUpdate != null && prevApkUpdate.version < apkUpdate.version) {
                // Clears the older update's file, its record and any open dialog before the new
                // one is stored; stopAllProcesses clears whatever is stored at call time, so it
                // must run before setNewUpdateAvailable.
                stopAllProcesses();
                setNewUpdateAvailable(apkUpdate);
                analyzeApkUpdate(apkUpdate);
            }
            if(prevApkUpdate == null){
                setNewUpdateAvailable(apkUpdate);
                analyzeApkUpdate(apkUpdate);
            }
        }
    }

    /**
     * First cleans up after an install attempt or an outside upgrade, then reopens the dialog for
     * the stored update's state. For example, an update left in Downloading restarts the service.
     */
    public void checkForUpdate(){
        //Check if we have any previous apk update successfully installed, if so, delete the apk update file
        removePreviousApkUpdateIfNeeded();
        //Analyze the apk state and act accordingly
        ApkUpdate apkUpdate = getNewUpdateAvailable();
        if(apkUpdate != null){
            analyzeApkUpdate(apkUpdate);
        }
    }

    /**
     * Reads the stored record before clearing it, because the file location is known only from
     * that record.
     */
    private void stopAllProcesses(){
        //Delete the apk update file
        ApkUpdate oldApkUpdate = getNewUpdateAvailable();
        deleteApkUpdateFile(oldApkUpdate);
        //Reset the current update stored
        resetNewUpdateAvailable();
        //Stop download apk service if already running
        DownloadApkService.stopSelfImmediately = true;
        //Dismiss all opened dialogs
        if(newUpdateAvailableDialog != null)
            newUpdateAvailableDialog.dismiss();
        if(newUpdateDownloadingDialog != null)
            newUpdateDownloadingDialog.dismiss();
        if(newUpdateDownloadedDialog != null)
            newUpdateDownloadedDialog.dismiss();
    }

    /**
     * Installed versionCode. On lookup failure it returns Integer.MAX_VALUE, so comparisons treat
     * the app as up to date and never as forced.
     */
    private int getApkVersion(){
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.v(TAG, "Internal error: cannot get apk version");
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Runs three checks in order, and each may clear the stored update: an install attempt flagged
     * by INSTALLING_APK, a change of the stored application type, and an installed version that
     * has reached the stored one. oldApkUpdate is read once at the start, so later checks still
     * see the record after an earlier check cleared the store. It also catches upgrades made
     * outside this class, for example stored 14 with installed now 14 or 15.
     */
    private void removePreviousApkUpdateIfNeeded(){
        //check if we were installing an apk update, if so, we want to delete that apk after it has been updated
        //successfully. This will make usre that the apk update file has been deleted after the update is done
        boolean installingApkUpdate = MyApplication.preferences.getBoolean(INSTALLING_APK,false);
        ApkUpdate oldApkUpdate = getNewUpdateAvailable();
        if(installingApkUpdate){
            // The flag is cleared first, so a failed or abandoned install is handled only once.
            MyApplication.preferences.edit().putBoolean(INSTALLING_APK,false).commit();
            // Both branches delete the file and clear the record; they differ only in the log. For
            // example, stored 14 with installed still 12 after the installer returns counts as
            // failed.
            if(oldApkUpdate == null || getApkVersion() < oldApkUpdate.version){
                //This means that the apk failed to install, delete the apk file and reset the in memory one as well
                deleteApkUpdateFile(oldApkUpdate);
                resetNewUpdateAvailable();
                Log.v(TAG, "apk Update failed to install, resetting previous apk update");
            }else {
                //Delete the apk update file if still exists
                deleteApkUpdateFile(oldApkUpdate);
                //Reset the in memory one as well
                resetNewUpdateAvailable();
                Log.v(TAG, "apk Update installed successfully");
            }
        }
        //Check if the stored application type has changed, and if so, reset the stored update and its file
        String appType = MyApplication.preferences.getString(APPLICATION_TYPE,"");

        // setNewUpdateAvailable also writes this value, so it differs only when nothing has yet
        // been stored under this marker.
        if(!appType.equals("candroid")){
            MyApplication.preferences.edit().putString(APPLICATION_TYPE,"candroid").commit();
            MyApplication.preferences.edit().putBoolean(INSTALLING_APK,false).commit();
            //Delete the apk update file if still exists
            deleteApkUpdateFile(oldApkUpdate);
            //Reset the in memory one as well
            resetNewUpdateAvailable();
            Log.v(TAG, "apk Update installed successfully");
        }
        //Check if an update has been installed from package manager or from outside our application or swipe down panel
        //Delete the apk update
        if(oldApkUpdate != null && getApkVersion() >= oldApkUpdate.version){
            //Delete the apk update file
            deleteApkUpdateFile(oldApkUpdate);
            //Reset the in memory one as well
            resetNewUpdateAvailable();
            Log.v(TAG, "apk Update installed successfully from outside out app");
        }
    }

    /**
     * A null record is ignored, and the result of the delete is not checked.
     */
    private void deleteApkUpdateFile(ApkUpdate apkUpdate){
        if(null == apkUpdate)
            return;
        File downloadedApkFile = new File(apkUpdate.filePath,apkUpdate.fileName);
        //Delete the apk update file if it exists
        if(downloadedApkFile.exists()) {
            downloadedApkFile.delete();
            Log.v(TAG, "apk Update file deleted successfully");
        }
    }

    /**
     * Picks the UI for the given state. A SITE update always gets the available prompt, since it
     * is never downloaded here. An APK update maps None to the prompt, Downloading to the progress
     * dialog plus a start of the service, and Downloaded to the install prompt. Any other url_type
     * does nothing, and a null url_type throws.
     */
    private void analyzeApkUpdate(ApkUpdate apkUpdate){
        if(apkUpdate.url_type.toUpperCase().equals("SITE")) {
            Log.v(TAG,"Showing new update available dialog, apk state = " + apkUpdate.updateState);
            showNewUpdateAvailableDialog(apkUpdate);
        }else if(apkUpdate.url_type.toUpperCase().equals("APK")) {
            if (apkUpdate.updateState == ApkUpdate.UpdateState.None) {
                Log.v(TAG,"Showing new update available dialog, apk state = " + apkUpdate.updateState);
                showNewUpdateAvailableDialog(apkUpdate);
            } else if (apkUpdate.updateState == ApkUpdate.UpdateState.Downloading) {
                Log.v(TAG,"Showing new update downloading dialog, apk state = " + apkUpdate.updateState);
                showNewUpdateDownloadingDialog(apkUpdate);
                //Start the download service
                startDownloadApkService();
            } else if (apkUpdate.updateState == ApkUpdate.UpdateState.Downloaded) {
                Log.v(TAG,"Showing new update downloaded dialog, apk state = " + apkUpdate.updateState);
                showNewUpdateDownloadedDialog(apkUpdate);
            }
        }
    }

    /**
     * Without an activity or storage permission nothing starts and no callback comes. Each start
     * passes a new receiver bound to this updater, so progress reaches this instance's dialogs.
     */
    private void startDownloadApkService(){
        if(activity != null &&  PermissionUtils.isStoragePermissionGranted(activity)) {
            Intent intent = new Intent(activity, DownloadApkService.class);
            // The Handler is created on the calling thread, so results are delivered through that
            // thread's looper.
            intent.putExtra("DOWNLOAD_RECEIVER", new DownloadReceiver(new Handler()));
            activity.startService(intent);
        }
    }

    /**
     * Public so a listener in manual mode can install a downloaded update itself. Before the
     * installer opens, the file's package name and signing certificates are checked. A mismatch or
     * a missing file drops the stored update, and a file with no activity does nothing.
     */
    public void installApkUpdate(Activity activity, ApkUpdate apkUpdate) {
        File downloadedApkFile = new File(apkUpdate.filePath, apkUpdate.fileName);
        if (downloadedApkFile.exists() && activity != null) {
            if (!isSignedLikeThisApp(activity, downloadedApkFile)) {
                //The apk file does not belong to this application, forget this update
                Log.v(TAG, "apk Update file does not match the installed application signature");
                deleteApkUpdateFile(apkUpdate);
                resetNewUpdateAvailable();
                return;
            }
            // Committed before the installer starts, so the flag is already on disk if the process
            // ends during the upgrade.
            MyApplication.preferences.edit().putBoolean(INSTALLING_APK,true).commit();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android 7 a file: Uri may not leave the app: the installer reads it through the FileProvider
            intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", downloadedApkFile)
                            : Uri.fromFile(downloadedApkFile),
                    "application/vnd.android.package-archive");
            // NEW_TASK lets the installer run outside this task; the read grant lets it open the
            // content Uri.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // A forced update closes the activity behind the installer, so the old version is not
            // left in use.
            if(getApkVersion() < apkUpdate.min_version)
                activity.finish();
        } else if(!downloadedApkFile.exists()){
            //We can't find the apk update, reset and forget this update
            resetNewUpdateAvailable();
        }
    }

    /**
     * True only if the archive parses, has this app's package name and carries the same set of
     * signing certificates as the installed app. Comparing sets ignores order and repeated
     * entries.
     */
    private boolean isSignedLikeThisApp(Activity activity, File apkFile) {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !activity.getPackageName().equals(archiveInfo.packageName))
            return false;
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0 || installedInfo.signatures == null)
                return false;
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each call decodes a new object from the stored JSON, so changes to it are lost unless
     * setNewUpdateAvailable stores it again. Returns null when the flag is off or the JSON is
     * empty.
     */
    public static ApkUpdate getNewUpdateAvailable(){
        ApkUpdate apkUpdate = null;
        boolean apkUpdateAvailable = MyApplication.preferences.getBoolean(DOWNLOADED_APK_UPDATE_AVAILABLE,false);
        if(apkUpdateAvailable){
            String updateApkJson = MyApplication.preferences.getString(DOWNLOADED_APK_UPDATE_JSON,"");
            if(!updateApkJson.equals(""))
                apkUpdate = new Gson().fromJson(updateApkJson,ApkUpdate.class);
            else
                Log.v(TAG,"Internal error: new apk update is available but updateApkJson is empty");
        }
        return apkUpdate;
    }

    /**
     * Writes the flag, the JSON and the type marker in separate synchronous commits. The type
     * marker keeps the next removePreviousApkUpdateIfNeeded from discarding this record.
     */
    public static void setNewUpdateAvailable(ApkUpdate apkUpdate){
        MyApplication.preferences.edit().putBoolean(DOWNLOADED_APK_UPDATE_AVAILABLE,true).commit();
        MyApplication.preferences.edit().putString(DOWNLOADED_APK_UPDATE_JSON, new Gson().toJson(apkUpdate)).commit();
        MyApplication.preferences.edit().putString(APPLICATION_TYPE, "candroid").commit();
    }

    /**
     * Leaves the file on disk and APPLICATION_TYPE untouched; callers delete the file first when
     * it must go.
     */
    public static void resetNewUpdateAvailable(){
        MyApplication.preferences.edit().putBoolean(DOWNLOADED_APK_UPDATE_AVAILABLE,false).commit();
        MyApplication.preferences.edit().putString(DOWNLOADED_APK_UPDATE_JSON, "").commit();
    }

    /**
     * In manual mode or without an activity, the listener gets the update and whether it is
     * forced, and null is returned.
     */
    private Dialog showNewUpdateAvailableDialog(final ApkUpdate apkUpdate){
        if(!automaticMode || activity == null) {
            if(packageUpdaterListener != null)
                packageUpdaterListener.onNewUpdateAvailableDialog(apkUpdate,getApkVersion() < apkUpdate.min_version);
            return null;
        }
        // The dialog is kept in the field and returned on later calls while it shows; a dismissed
        // one is built again for the update at hand.
        if(newUpdateAvailableDialog != null && newUpdateAvailableDialog.isShowing())
            return newUpdateAvailableDialog;
        // Shown first, so that the layout set next is not replaced when the AlertDialog builds its
        // own content on first show; the findViewById calls need that layout.
        final Dialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_package_downloader);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Forced updates fill the whole screen, for example installed 12 with min_version 13.
        if(getApkVersion() < apkUpdate.min_version) {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            wlp.copyFrom(window.getAttributes());
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wlp);
        }
        final TextView text = dialog.findViewById(R.id.text);
        TextView ok = dialog.findViewById(R.id.ok);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        // Both link types get the same button text and differ only in the message; forced ones
        // cannot be cancelled with back or an outside touch.
        if(apkUpdate.url_type.toUpperCase().equals("SITE")) {
            ok.setText(activity.getString(R.string.update));
            if(getApkVersion() < apkUpdate.min_version) {
                text.setText(activity.getString(R.string.new_update_available_site_force));
                dialog.setCancelable(false);
            }else
                text.setText(activity.getString(R.string.new_update_available_site));
        }else if(apkUpdate.url_type.toUpperCase().equals("APK")) {
            ok.setText(activity.getString(R.string.update));
            if(getApkVersion() < apkUpdate.min_version) {
                text.setText(activity.getString(R.string.new_update_available_apk_force));
                dialog.setCancelable(false);
            }else
                text.setText(activity.getString(R.string.new_update_available_apk));
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A SITE update opens the link in a browser; when forced, the activity then
                // closes.
                if(apkUpdate.url_type.toUpperCase().equals("SITE")) {
                    String url = apkUpdate.url;
                    //Add a protocol if the url has none
                    if(!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                    dialog.dismiss();
                    if(getApkVersion() < apkUpdate.min_version)
                        activity.finish();
                }
                else if(apkUpdate.url_type.toUpperCase().equals("APK")) {
                    // The file goes to the public Downloads folder, named for example LakLak_14
                    // for version 14, with no extension. Storing the path and name in the record
                    // lets installApkUpdate and deleteApkUpdateFile find the file later.
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    String fileName = APPLICATION_NAME + "_" +apkUpdate.version;
                    apkUpdate.filePath = filePath;
                    apkUpdate.fileName = fileName;
                    //Set the packageUpdater in memory to the new update to start downloading
                    setNewUpdateAvailable(apkUpdate);
                    // updateState is still None here. The downloading dialog appears only when the
                    // receiver gets DOWNLOAD_STARTED and re-reads the stored update.
                    startDownloadApkService();
                    dialog.dismiss();
                }
            }
        });
        newUpdateAvailableDialog = dialog;
        return newUpdateAvailableDialog;
    }

    /**
     * SITE updates have no download, and manual mode builds no progress dialog, so both return
     * null; the listener still gets progress from the receiver.
     */
    private Dialog showNewUpdateDownloadingDialog(final ApkUpdate apkUpdate){
        if(!automaticMode || activity == null)
            return null;
        if(apkUpdate.url_type.toUpperCase().equals("SITE"))
            return null;
        if(newUpdateDownloadingDialog != null && newUpdateDownloadingDialog.isShowing())
            return newUpdateDownloadingDialog;
        final Dialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_package_downloader);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(getApkVersion() < apkUpdate.min_version) {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            wlp.copyFrom(window.getAttributes());
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wlp);
        }
        TextView text = dialog.findViewById(R.id.text);
        TextView ok = dialog.findViewById(R.id.ok);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        // The receiver sets progress values from the service straight on this bar, read out of
        // 100.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        ok.setText(activity.getString(R.string.go_to_app));
        if(getApkVersion() < apkUpdate.min_version) {
            text.setText(activity.getString(R.string.downloading_update_force));
            dialog.setCancelable(false);
            // Forced downloads hide the button, so the dialog can only wait.
            ok.setVisibility(View.GONE);
        }else
            text.setText(activity.getString(R.string.downloading_update));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        newUpdateDownloadingDialog = dialog;
        return newUpdateDownloadingDialog;
    }

    /**
     * In manual mode the downloaded update goes to the listener, which can call installApkUpdate.
     */
    private Dialog showNewUpdateDownloadedDialog(final ApkUpdate apkUpdate){
        if(!automaticMode || activity == null) {
            if(packageUpdaterListener != null)
                packageUpdaterListener.onNewUpdateDownloaded(apkUpdate,getApkVersion() < apkUpdate.min_version);
            return null;
        }
        if(newUpdateDownloadedDialog != null && newUpdateDownloadedDialog.isShowing())
            return newUpdateDownloadedDialog;
        final Dialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_package_downloader);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(getApkVersion() < apkUpdate.min_version) {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            wlp.copyFrom(window.getAttributes());
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wlp);
        }
        final TextView text = dialog.findViewById(R.id.text);
        TextView ok = dialog.findViewById(R.id.ok);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        ok.setText(activity.getString(R.string.install));
        if(getApkVersion() < apkUpdate.min_version) {
            text.setText(activity.getString(R.string.install_update_force));
            dialog.setCancelable(false);
        }else
            text.setText(activity.getString(R.string.install_update));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Installs the update captured when this dialog was built, not a fresh read of the
                // store.
                installApkUpdate(activity,apkUpdate);
            }
        });
        newUpdateDownloadedDialog = dialog;
        return newUpdateDownloadedDialog;
    }

    /**
     * Manual mode uses the available and downloaded callbacks; progress and failure are sent
     * whenever a listener is set, in either mode. forceUpdate is true when the installed version
     * is below min_version.
     */
    public interface PackageUpdaterListener{
        void onNewUpdateAvailableDialog(ApkUpdate apkUpdate,boolean forceUpdate);
        void onNewProgress(int progress);
        void onNewUpdateDownloaded(ApkUpdate apkUpdate,boolean forceUpdate);
        void onNewUpdateDownloadFailed(ApkUpdate apkUpdate,boolean forceUpdate);
    }

    //Receiver for apk progress download
    public class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Each result code is checked in its own if. DOWNLOAD_STARTED and DOWNLOAD_COMPLETED
         * re-read the stored update, so the dialog shown follows the updateState stored at that
         * moment.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            //Download started
            if (resultCode == DownloadApkService.DOWNLOAD_STARTED) {
                Log.v(TAG, "Download started");
                //Show the dialog matching the apk state
                analyzeApkUpdate(getNewUpdateAvailable());
            }
            //New progress
            if (resultCode == DownloadApkService.UPDATE_PROGRESS){
                // Bundle.getInt returns 0 if the key is absent.
                final int progress = resultData.getInt("NEW_PROGRESS");
                //Let the caller know about the progress if needed
                if(packageUpdaterListener != null)
                    packageUpdaterListener.onNewProgress(progress);
                //Check if we have a progress bar on the activity that is the top activity
                if(newUpdateDownloadingDialog != null) {
                    // Posted to the UI thread, because view changes must run there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progressBar = newUpdateDownloadingDialog.findViewById(R.id.progressBar);
                            Log.v(TAG, "New progress is : " + progress);
                            progressBar.setProgress(progress);
                        }
                    });
                }
            }
            //Download failed
            if (resultCode == DownloadApkService.DOWNLOAD_FAILED){
                Log.v(TAG, "Download failed, retried 5 times");
                // Re-read from preferences, so the failure callback and the retry use the stored
                // update.
                final ApkUpdate apkUpdate = getNewUpdateAvailable();
                //Let the caller know about the failure if needed
                if(packageUpdaterListener != null)
                    packageUpdaterListener.onNewUpdateDownloadFailed(apkUpdate,getApkVersion() < apkUpdate.min_version);
                //Check if we have a progress bar on the activity that is the top activity
                if(newUpdateDownloadingDialog != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Turns the downloading dialog into a retry prompt. Pressing it
                            // restores the downloading text and button and restarts the service,
                            // and after that the button only closes the dialog.
                            final TextView ok = newUpdateDownloadingDialog.findViewById(R.id.ok);
                            final TextView text = newUpdateDownloadingDialog.findViewById(R.id.text);
                            ok.setText(activity.getString(R.string.retry));
                            text.setText(activity.getString(R.string.downloading_update_failed));
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ok.setText(activity.getString(R.string.go_to_app));
                                    if(getApkVersion() < apkUpdate.min_version) {
                                        text.setText(activity.getString(R.string.downloading_update_force));
                                        ok.setVisibility(View.GONE);
                                    }else
                                        text.setText(activity.getString(R.string.downloading_update));
                                    startDownloadApkService();
                                    // "go to app" closes the dialog again
                                    ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            newUpdateDownloadingDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
            //Download completed
            if (resultCode == DownloadApkService.DOWNLOAD_COMPLETED){
                Log.v(TAG, "Download completed");
                if(newUpdateDownloadingDialog != null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            newUpdateDownloadingDialog.dismiss();
                        }
                    });

                }
                // If the stored state is Downloaded, this shows the install prompt, or tells the
                // listener in manual mode.
                analyzeApkUpdate(getNewUpdateAvailable());
            }
        }
    }
}
