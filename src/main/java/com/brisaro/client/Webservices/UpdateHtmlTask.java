/*
 * Asks the server for the latest version of the bundled HTML, then downloads and unzips it when
 * the local copy is missing or older. The task is its own BaseTask listener: BaseTask delivers the
 * POST result to onTaskComplete on the UI thread, which parses the JSON, reports the start to the
 * caller's listener with a mandatory flag, and then starts a plain thread for the download and
 * unzip. That thread reports the end through onUpdateHtmlFinished, so that callback runs off the
 * UI thread.
 */
package com.brisaro.client.Webservices;

import android.widget.Toast;

import com.brisaro.client.MainActivity;
import com.brisaro.client.MyApplication;
import com.brisaro.client.Utils.DToast;
import com.brisaro.client.Utils.Util;

import org.json.JSONObject;

public class UpdateHtmlTask extends BaseTask implements BaseTask.OnTaskCompleteListener  {

    OnTaskCompleteListener onTaskCompleteListener;
    MethodType methodType = MethodType.Post;
    /**
     * Read when each task is constructed, so a change to SERVER_BASE_URL affects only tasks
     * created later.
     */
    String url = EWebServiceStrings.updateHtmlUserUrl();
    MainActivity mainActivity;

    public UpdateHtmlTask(MainActivity mainActivity, OnTaskCompleteListener onTaskCompleteListener) {
        super();

        this.onTaskCompleteListener = onTaskCompleteListener;
        this.mainActivity = mainActivity;
    }

    @Override
    MethodType getMethodType() {
        return methodType;
    }

    @Override
    String getURL() {
        return url;
    }

    @Override
    public void onTaskComplete(WebServiceRespond result) {

        // A network or non-200 failure is reported as a start with mandatory false, and
        // onUpdateHtmlFinished is never called.
        if (!result.ok)
            onTaskCompleteListener.onUpdateHtmlStarted(result, false);
        else {
            try {
                // A missing key or a body that is not JSON throws JSONException, which the catch
                // below reports as a failed start.
                int version = (new JSONObject(result.result)).getInt("version");
                int minVersion = (new JSONObject(result.result)).getInt("minVersion");
                String downloadUrl = (new JSONObject(result.result)).getString("url");

                // download when the local copy is missing or older than the server version

                long currentVersion = Util.getHtmlVersion(MyApplication.applicationContext); // -1 means not exist

                // For example, local 3, server version 5 and minVersion 4 gives a download that is
                // mandatory, because 3 < 4. A missing copy (-1) is mandatory whenever minVersion
                // is 0 or more. If the local copy is current, neither listener method is called.
                if (currentVersion ==-1 || currentVersion < version) {

                    boolean mandatoryForUpdate = currentVersion < minVersion;

                    onTaskCompleteListener.onUpdateHtmlStarted(result,mandatoryForUpdate);

                    // This runs on the main thread, where no network call may be made: the
                    // download runs on its own thread, as the update by link does.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Unzipping only runs after a successful download. Each path calls
                            // onUpdateHtmlFinished exactly once, with ok reporting overall
                            // success.
                            if (Util.downloadFile(downloadUrl, mainActivity)) {
                                DToast.makeText("Update file downloaded.", Toast.LENGTH_LONG);

                                if (Util.unzip(MainActivity.zipName, MyApplication.applicationContext)) {
                                    DToast.makeText("Update file decompressed.", Toast.LENGTH_LONG);

                                    onTaskCompleteListener.onUpdateHtmlFinished(new WebServiceRespond(true,null,null));
                                }
                                else {
                                    onTaskCompleteListener.onUpdateHtmlFinished(new WebServiceRespond(false,null,null));
                                }
                            }
                            else {
                                DToast.makeText("Download update file failed.", Toast.LENGTH_LONG);
                                onTaskCompleteListener.onUpdateHtmlFinished(new WebServiceRespond(false,null,null));
                            }
                        }
                    }).start();

                }

            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleteListener.onUpdateHtmlStarted(new WebServiceRespond(false,null,e.getLocalizedMessage()), false);
            }
        }
    }

    /**
     * Empty, because this task uploads no file and so never publishes progress.
     */
    @Override
    public void onTaskProgress(int percentage) {

    }

    public interface OnTaskCompleteListener {
        void onUpdateHtmlFinished(WebServiceRespond result);
        void onUpdateHtmlStarted(WebServiceRespond result, boolean mandatoryForUpdate);
    }



    /**
     * Returning this routes BaseTask's progress and completion callbacks to the methods above, and
     * those forward to the caller's listener.
     */
    @Override
    BaseTask.OnTaskCompleteListener getOnTaskCompleteListener() {
        return this;
    }

}
