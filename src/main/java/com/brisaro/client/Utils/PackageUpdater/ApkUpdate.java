/*
 * Mutable record of one package update: version numbers, the URL and its type, a reset mode, the
 * local file location, a retry count and the download state.
 */
package com.brisaro.client.Utils.PackageUpdater;

public class ApkUpdate {

    public final static String RESET_TYPE_REPLACE = "REPLACE";
    public final static String RESET_TYPE_RESET = "RESET";

    public final static String URL_TYPE_SITE = "SITE";
    public final static String URL_TYPE_APK = "APK";

    public int version;
    public int min_version;
    public String url_type;
    public String url;
    public String reset;

    public String fileName;
    public String filePath;

    /**
     * Set back to zero after each received chunk and when a download is given up.
     */
    public int retryNumber = 0;

    public enum UpdateState{None,Downloading,Downloaded};
    public UpdateState updateState = UpdateState.None;
}
