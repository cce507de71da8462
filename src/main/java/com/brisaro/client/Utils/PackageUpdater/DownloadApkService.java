/*
 * Downloads the pending update from PackageUpdater into filePath/fileName on the IntentService
 * worker thread, resuming an existing partial file with an HTTP Range request. Start, progress,
 * failure and completion go to the ResultReceiver carried by the intent, and each state change is
 * written back with PackageUpdater.setNewUpdateAvailable. Failed attempts are retried after
 * growing delays, and the static stopSelfImmediately flag lets other code end a running download
 * after its current chunk. Once serviceIsAlive is set, later intents handled by the same instance
 * return at once.
 */
package com.brisaro.client.Utils.PackageUpdater;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadApkService extends IntentService {

    public static final String TAG = DownloadApkService.class.getSimpleName();

    public static final String DOWNLOAD_RECEIVER = "DOWNLOAD_RECEIVER";
    public static final String NEW_PROGRESS = "NEW_PROGRESS";

    /**
     * With the backoff in downloadFailed, the three retries wait 2000, 4000 and 8000 ms.
     */
    public static final int DOWNLOAD_APK_UPDATE_MAXIMUM_RETRY = 3;

    /**
     * Result codes sent to the receiver; only UPDATE_PROGRESS carries a bundle, holding a
     * percentage under NEW_PROGRESS.
     */
    public static final int UPDATE_PROGRESS = 99;
    public static final int DOWNLOAD_STARTED = 100;
    public static final int DOWNLOAD_FAILED = 101;
    public static final int DOWNLOAD_COMPLETED = 102;

    ResultReceiver resultReceiver;
    ApkUpdate apkUpdate;

    boolean serviceIsAlive;
    /**
     * Volatile because it is set from another thread while the download loop reads it after each
     * chunk.
     */
    public static volatile boolean stopSelfImmediately = false;


    public DownloadApkService() {
        super(DownloadApkService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(serviceIsAlive)
            return;
        serviceIsAlive = true;
        // a stop asked for before this download started is not for it
        stopSelfImmediately = false;
        // Every later send goes through this receiver, so the intent must carry one under
        // DOWNLOAD_RECEIVER.
        resultReceiver = workIntent.getParcelableExtra(DOWNLOAD_RECEIVER);
        apkUpdate = PackageUpdater.getNewUpdateAvailable();
        if(apkUpdate != null)
            startDownloadingFile(apkUpdate);
        else{
            Log.v(TAG,"No apkUpdate for download");
            this.stopSelf();
        }
    }
    private void startDownloadingFile(ApkUpdate apkUpdate){
        HttpURLConnection urlConnection;
        long downloadedLength = 0;
        long totalLength = 0;

        try {
            downloadStarted();
            URL url = new URL(apkUpdate.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            File file = new File(apkUpdate.filePath, apkUpdate.fileName);
            // Resume a partial download by requesting only the missing bytes
            if (file.exists()) {
                urlConnection.setAllowUserInteraction(true);
                // A 5000-byte partial file sends "bytes=5000-", asking only for the bytes after
                // it.
                urlConnection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                downloadedLength = file.length();
            }
            urlConnection.connect();
            String contentRange = urlConnection.getHeaderField("content-range");
            if (contentRange != null){
                // For a header like "bytes 5000-9999/10000", substring(6) gives "5000-9999/10000"
                // and the part before the first dash gives 5000, the offset the server is sending
                // from.
                downloadedLength = Long.valueOf(contentRange.substring(6).split("-")[0]);
            }
            // Server ignored the range request, so start over from the beginning
            if (contentRange ==null && file.exists()){
                file.delete();
                downloadedLength = 0;
            }
            // The content length is the size of this response only, so 5000 already held plus 5000
            // sent gives 10000.
            totalLength = downloadedLength+urlConnection.getContentLength();
            // After the delete above, a new empty file is opened and writing starts at offset 0.
            RandomAccessFile output = new RandomAccessFile(file, "rw");
            output.seek(downloadedLength);
            InputStream input = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            publishProgress(0);
            while ((bufferLength = input.read(buffer)) != -1) {
                downloadedLength += bufferLength;
                // At 7500 of 10000 bytes this reports 75; the percentage is sent before the chunk
                // is written.
                publishProgress((int) (downloadedLength * 100 / totalLength));
                output.write(buffer, 0, bufferLength);
                // Clearing the count after each received chunk gives a later failure the full set
                // of retries again.
                apkUpdate.retryNumber = 0;
                PackageUpdater.setNewUpdateAvailable(apkUpdate);
                // The partial file is kept, so a later download resumes from its length; state
                // returns to None and the flag is cleared.
                if(stopSelfImmediately){
                    apkUpdate.retryNumber = 0;
                    apkUpdate.updateState = ApkUpdate.UpdateState.None;
                    PackageUpdater.setNewUpdateAvailable(apkUpdate);
                    stopSelfImmediately = false;
                    output.close();
                    input.close();
                    urlConnection.disconnect();
                    return;
                }

            }
            publishProgress(100);
            output.close();
            input.close();
            urlConnection.disconnect();
            downloadCompleted();
        } catch (final Exception e) {
            e.printStackTrace();
            downloadFailed();
        }
    }


    private void publishProgress(int newProgress){
        Bundle bundle = new Bundle();
        bundle.putInt(NEW_PROGRESS, newProgress);
        resultReceiver.send(UPDATE_PROGRESS, bundle);
    }

    private void downloadStarted(){
        apkUpdate.updateState = ApkUpdate.UpdateState.Downloading;
        PackageUpdater.setNewUpdateAvailable(apkUpdate);
        resultReceiver.send(DOWNLOAD_STARTED, null);
    }

    private void downloadFailed(){
        // A retry calls startDownloadingFile again from inside this call, so retries nest, and
        // each one resumes from the current file length.
        if(apkUpdate.retryNumber < DOWNLOAD_APK_UPDATE_MAXIMUM_RETRY) {
            apkUpdate.retryNumber++;
            PackageUpdater.setNewUpdateAvailable(apkUpdate);
            // Exponential backoff between retries
            Long retryAfterMillis = (long) Math.pow(2, apkUpdate.retryNumber) * 1000L;
            Log.v(TAG, "Download failed, retrying for " + apkUpdate.retryNumber + "time after " + retryAfterMillis + "ms");
            try {
                Thread.sleep(retryAfterMillis);
                startDownloadingFile(apkUpdate);
            } catch (InterruptedException e) {
                e.printStackTrace();
                apkUpdate.retryNumber = 0;
                apkUpdate.updateState = ApkUpdate.UpdateState.None;
                PackageUpdater.setNewUpdateAvailable(apkUpdate);
                resultReceiver.send(DOWNLOAD_FAILED, null);
                this.stopSelf();
            }
        }
        else {
            // Once the retries are used up, state returns to None and the receiver is told the
            // download failed.
            apkUpdate.retryNumber = 0;
            apkUpdate.updateState = ApkUpdate.UpdateState.None;
            PackageUpdater.setNewUpdateAvailable(apkUpdate);
            resultReceiver.send(DOWNLOAD_FAILED, null);
            this.stopSelf();
        }

    }

    private void downloadCompleted(){
        // The Downloaded state is stored before the receiver is notified.
        apkUpdate.updateState = ApkUpdate.UpdateState.Downloaded;
        PackageUpdater.setNewUpdateAvailable(apkUpdate);
        resultReceiver.send(DOWNLOAD_COMPLETED, null);
        this.stopSelf();
    }


}
